/*
 * Runs the client's first sync against a separate FileServer process or a scripted Peer and checks
 * both folders, client.db and the logs. Each test gets fresh folders, local and remote, under the
 * working folder. The server's sync version decides the master, 0 making it the client and 5 the
 * server. Tests that drive Peer start the client on its own thread and answer its lines in order.
 */
package Client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import Client.db.DBHelper;

/** The first sync against the FileServer stand-in, both ways, and Reconnect. */
public class SyncTest {

    /**
     * The client's rootDir.
     */
    private Path local;
    /**
     * The folder the server process serves.
     */
    private Path remote;
    private StandIn standIn;
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        ClientRun.reset();
        Path here = Paths.get("").toAbsolutePath();
        local = Files.createTempDirectory(here, "local");
        remote = Files.createTempDirectory(here, "remote");
    }

    @After
    public void tearDown() throws Exception {
        // Either may be null, since each test starts only what it uses.
        if (standIn != null) standIn.stop();
        if (peer != null) peer.close();
    }

    static Path write(Path file, String text, String mtime) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        // A null mtime keeps the time of the write; otherwise an ISO instant such as
        // 2020-01-01T00:00:00Z is set in ms.
        if (mtime != null) Files.setLastModifiedTime(file, FileTime.fromMillis(Instant.parse(mtime).toEpochMilli()));
        return file;
    }

    static long mtime(Path file) throws Exception {
        return Files.getLastModifiedTime(file).toMillis();
    }

    @Test
    public void clientMasterUploadsItsFoldersAndFilesAndDeletesServerOnlyFiles() throws Exception {
        write(local.resolve("a.txt"), "alpha", "2020-01-01T00:00:00Z");
        write(local.resolve("sub/b.txt"), "beta", null);
        write(remote.resolve("only-on-server.txt"), "x", null);
        standIn = new StandIn(remote, 0);
        ClientRun.writeConf(standIn.clientConf(local, "pkcs12"));

        Client_2.main(new String[0]);

        assertEquals("alpha", Files.readString(remote.resolve("a.txt")));
        assertEquals(mtime(local.resolve("a.txt")), mtime(remote.resolve("a.txt")));
        assertEquals("beta", Files.readString(remote.resolve("sub/b.txt")));
        assertEquals(mtime(local.resolve("sub/b.txt")), mtime(remote.resolve("sub/b.txt")));
        assertFalse(Files.exists(remote.resolve("only-on-server.txt")));
        // reset left the stored number at 0, so the new version must be above it.
        int version = DBHelper.getSyncNum();
        assertTrue(version > 0);
        assertTrue(ClientRun.log().contains(Message.NEW_VERSION_OF_SYNC + version));
        assertTrue(ClientRun.log().contains(Message.START_SYNC_FINISHED));
        // The trailing newline pins the whole number, e.g. version 1 does not match a line ending
        // in 12.
        assertTrue(standIn.output().contains("C> SET_SYNC_VERSION:" + version + "\n"));
    }

    @Test
    public void serverMasterDownloadsItsFilesAndKeepsANewerLocalFileAsBak() throws Exception {
        write(remote.resolve("s.txt"), "server", "2021-05-05T10:00:00Z");
        write(remote.resolve("sdir/d.txt"), "deep", "2021-06-06T10:00:00Z");
        write(remote.resolve("newer.txt"), "server copy", "2021-01-01T00:00:00Z");
        // The local copy is newer, but the server is master, so the server copy wins and the local
        // one is kept as newer.txt.bak.
        write(local.resolve("newer.txt"), "local copy", "2025-01-01T00:00:00Z");
        write(local.resolve("local-only.txt"), "gone", null);
        standIn = new StandIn(remote, 5);
        ClientRun.writeConf(standIn.clientConf(local, "jks"));

        Client_2.main(new String[0]);

        assertEquals("server", Files.readString(local.resolve("s.txt")));
        assertEquals(mtime(remote.resolve("s.txt")), mtime(local.resolve("s.txt")));
        assertEquals("deep", Files.readString(local.resolve("sdir/d.txt")));
        assertEquals("server copy", Files.readString(local.resolve("newer.txt")));
        assertEquals("local copy", Files.readString(local.resolve("newer.txt.bak")));
        assertFalse(Files.exists(local.resolve("local-only.txt")));
        // The server's 5 plus one.
        assertEquals(6, DBHelper.getSyncNum());
        assertTrue(standIn.output().contains("C> SET_SYNC_VERSION:6\n"));
        assertTrue(ClientRun.log().contains(Message.START_SYNC_FINISHED));
    }

    /** Starts the client against the peer, which answers the greeting with this sync version and the listing's first lines. */
    private Thread startClientWithPeer(int serverVersion, String... listing) throws Exception {
        // Reset again because the refused-version test calls this once per loop pass, which clears
        // the previous pass's database, conf and window.
        ClientRun.reset();
        peer = new Peer();
        ClientRun.writeConf(StandIn.clientConf(local, peer.port(), "pkcs12"));
        // Client_2's constructor runs the whole start, so it runs on its own thread while this
        // thread answers as the server.
        Thread client = new Thread(Client_2::new);
        client.start();
        peer.send("SYNC_VERSION:" + serverVersion);
        assertEquals("SYNC_VERSION_RECEIVED", peer.readLine());
        peer.send(listing);
        return client;
    }

    @Test
    public void listingCutShortStopsTheStartAndKeepsTheLocalFiles() throws Exception {
        write(local.resolve("keep.txt"), "kept", null);
        // The listing opens but never ends; closing the peer partway must abort the start and
        // leave local files alone.
        Thread client = startClientWithPeer(5, "FILES_ON_SERVER", "FILE:5:1600000000000:other.txt");
        peer.close();

        client.join(60000);
        assertTrue(Files.exists(local.resolve("keep.txt")));
        assertTrue(ClientRun.log().contains(Message.CLIENT_DID_NOT_FINISH_SYNC));
    }

    @Test
    public void refusedSyncVersionStopsTheStartAndKeepsTheLocalNumber() throws Exception {
        // The client is master against version 0, the server against version 5.
        for (int serverVersion : new int[] {0, 5}) {
            Thread client = startClientWithPeer(serverVersion, "FILES_ON_SERVER", "END_OF_FILES_ON_SERVER");
            assertEquals("FILES_LIST_RECEIVED", peer.readLine());
            // The proposed version is the server's plus one: 1 for 0, 6 for 5.
            assertEquals("SET_SYNC_VERSION:" + (serverVersion + 1), peer.readLine());
            peer.send("SYNC_VERSION_ERROR");

            client.join(10000);
            assertFalse(client.isAlive());
            // After SYNC_VERSION_ERROR, client.db keeps 0 whether the client or the server was
            // master.
            assertEquals(0, DBHelper.getSyncNum());
            peer.close();
        }
    }

    @Test
    public void noServerListeningIsLoggedAndReconnectReachesItOnceStarted() throws Exception {
        standIn = new StandIn(remote, 0);
        // Starting and then stopping leaves a known port with nothing listening; start later
        // reuses the same port.
        standIn.stop();
        ClientRun.writeConf(standIn.clientConf(local, "pkcs12"));

        // The constructor returns after the failed connect, with the failure logged.
        Client_2 client = new Client_2();
        assertTrue(ClientRun.log().contains(Message.SERVER_NOT_ANSWER));
        standIn.start(0);
        // Runs the Reconnect click on the event thread and returns once it is handled.
        SwingUtilities.invokeAndWait(() -> ClientRun.menuItem(ClientRun.window(), "Reconnect").doClick());

        assertTrue(client.sslclient.isConnected());
    }

    @Test
    public void reconnectConnectsToTheRestartedServer() throws Exception {
        standIn = new StandIn(remote, 0);
        ClientRun.writeConf(standIn.clientConf(local, "pkcs12"));
        Client_2 client = new Client_2();
        // Restarting the server drops the first connection, so only a fresh one can pass
        // checkConnection.
        standIn.stop();
        standIn.start(0);

        SwingUtilities.invokeAndWait(() -> ClientRun.menuItem(ClientRun.window(), "Reconnect").doClick());

        assertTrue(client.sslclient.isConnected());
        assertTrue(client.sslclient.checkConnection());
        // output holds only what the restarted process printed, so this proves the reconnect
        // reached it.
        assertTrue(standIn.output().contains("connection from"));
    }
}
