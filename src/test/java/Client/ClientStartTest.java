/*
 * Starts the client through Client_2.main under different client.conf states and checks what it
 * logs, writes and shows: a wrong rootDir, a missing conf, the menu's dialogs and Exit, and the
 * stored sync number. Each test begins with ClientRun.reset, so no conf, log, database or window
 * is left from an earlier test.
 */
package Client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import Client.db.DBHelper;

public class ClientStartTest {

    @Before
    public void setUp() throws Exception {
        ClientRun.reset();
    }

    @Test
    public void wrongRootDirIsLoggedAndNoConnectionIsTried() throws Exception {
        // Port 0 binds a free port; this socket only records whether the client tries to connect.
        try (ServerSocket server = new ServerSocket(0)) {
            ClientRun.writeConf("rootDir=no-such-folder/", "serveraddress=127.0.0.1",
                    "serverport=" + server.getLocalPort(), "keyStoreType=pkcs12", "keyStore=x", "caKeyStore=x");
            Client_2.main(new String[0]);

            assertTrue(ClientRun.log().contains(Message.WRONG_USER_DIRECTORY));
            // Half a second with no accept is taken as proof that no connection was tried.
            server.setSoTimeout(500);
            try {
                server.accept();
                throw new AssertionError("the client connected");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void missingConfIsCreatedWithDefaults() throws Exception {
        Client_2.main(new String[0]);

        Properties conf = new Properties();
        try (FileInputStream in = new FileInputStream("client.conf")) {
            conf.load(in);
        }
        assertEquals("127.0.0.1", conf.getProperty("serveraddress"));
        assertEquals("5556", conf.getProperty("serverport"));
        assertEquals("", conf.getProperty("rootDir"));
    }

    @Test
    public void menuOpensSettingsAndAboutAndExitClosesTheWindow() throws Exception {
        Client_2.main(new String[0]);
        JFrame frame = ClientRun.window();

        assertTrue(dialogAfterClick(frame, "Settings").contains("serverport: 5556"));
        assertEquals("FileClient (вер.0.1.3)", dialogAfterClick(frame, "About"));

        // invokeAndWait returns only after the click has been handled, so the frame is already
        // disposed when checked.
        SwingUtilities.invokeAndWait(() -> ClientRun.menuItem(frame, "Exit").doClick());
        assertFalse(frame.isDisplayable());
    }

    /** Clicks the menu item, waits for the message dialog over the frame, closes it and returns its text. */
    private static String dialogAfterClick(JFrame frame, String item) throws Exception {
        // invokeLater, because the modal dialog keeps the click from returning until the dialog
        // closes.
        SwingUtilities.invokeLater(() -> ClientRun.menuItem(frame, item).doClick());
        // Polls up to 100 times every 50 ms, about 5 s in all.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && window.getOwner() == frame) {
                    // The option pane is the dialog's first content component; disposing the
                    // dialog ends its modal wait.
                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    SwingUtilities.invokeAndWait(window::dispose);
                    return pane.getMessage().toString();
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog after " + item);
    }

    @Test
    public void syncNumberStartsAtZeroAndPersists() throws Exception {
        // reset deleted client.db, so the first read gives the inserted 0; two increments make 2,
        // then setSyncNum stores 7.
        assertEquals(0, DBHelper.getSyncNum());
        DBHelper.incrementSyncNum();
        DBHelper.incrementSyncNum();
        assertEquals(2, DBHelper.getSyncNum());
        DBHelper.setSyncNum(7);
        assertEquals(7, DBHelper.getSyncNum());
    }
}
