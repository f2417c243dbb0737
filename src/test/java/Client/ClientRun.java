package Client;

import java.awt.Frame;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.JMenuItem;

/**
 * The client's working folder in the tests (surefire's workingDirectory): its client.conf, and
 * what the client writes there.
 */
class ClientRun {

    static final Path CONF = Paths.get("client.conf");

    /** Removes client.conf, client.log and client.db, and closes the windows of earlier runs. */
    static void reset() throws IOException {
        for (String name : new String[] {"client.conf", "client.log", "client.db"}) {
            Files.deleteIfExists(Paths.get(name));
        }
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    /** Writes client.conf from key=value lines. */
    static void writeConf(String... lines) throws IOException {
        Files.write(CONF, String.join("\n", lines).concat("\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    static String log() throws IOException {
        Path log = Paths.get(Config.LOGFILE);
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    /** The client's window, as Client_2 opened it. */
    static JFrame window() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isDisplayable() && frame.getTitle().startsWith("FileClient")) {
                return (JFrame) frame;
            }
        }
        throw new AssertionError("no client window");
    }

    static JMenuItem menuItem(JFrame frame, String text) {
        for (int i = 0; i < frame.getJMenuBar().getMenu(0).getItemCount(); i++) {
            JMenuItem item = frame.getJMenuBar().getMenu(0).getItem(i);
            if (item.getText().equals(text)) {
                return item;
            }
        }
        throw new AssertionError("no menu item " + text);
    }
}
