/*
 * Checks that changes made in rootDir after the first sync reach a running FileServer process. One
 * client is started for the whole class: setup uploads three seed files, then waits until the
 * watcher is working. Each test changes files under names no other test uses and polls the served
 * folder until the changes appear.
 */
package Client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Changes made in the folder after the first sync reach the FileServer stand-in. */
public class WatchTest {

    /**
     * Static because one client and its folders serve every test.
     */
    private static Path local;
    private static Path remote;
    private static StandIn standIn;

    @BeforeClass
    public static void startClient() throws Exception {
        ClientRun.reset();
        Path here = Paths.get("").toAbsolutePath();
        local = Files.createTempDirectory(here, "watched");
        remote = Files.createTempDirectory(here, "served");
        for (String name : new String[] {"to-change.txt", "to-rename.txt", "to-delete.txt"}) {
            // Each seed file holds its own name as text.
            SyncTest.write(local.resolve(name), name, "2020-01-01T00:00:00Z");
        }
        standIn = new StandIn(remote, 0);
        ClientRun.writeConf(standIn.clientConf(local, "pkcs12"));
        Client_2.main(new String[0]);
        // A seed file on the server shows the first sync has finished.
        assertTrue(Files.exists(remote.resolve("to-delete.txt")));
        // The watcher starts on a thread of its own: write new files until one arrives.
        int i = 0;
        do {
            Files.writeString(local.resolve("probe" + i), "probe");
            Thread.sleep(100);
        } while (!Files.exists(remote.resolve("probe" + i)) && ++i < 100);
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.stop();
    }

    /** Waits up to 15 s for the condition. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks every 100 ms up to 150 times; the final assertTrue checks again, so a late
        // success still passes.
        for (int i = 0; i < 150 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private static String remoteText(String name) throws Exception {
        Path file = remote.resolve(name);
        // null for a missing file lets one condition test both absence and content.
        return Files.exists(file) ? Files.readString(file) : null;
    }

    @Test
    public void createdFileArrives() throws Exception {
        Files.writeString(local.resolve("created.txt"), "new file");
        await(() -> "new file".equals(remoteText("created.txt")));
    }

    @Test
    public void changedFileArrivesAndSoDoesASecondChangeWithinFiveSeconds() throws Exception {
        Files.writeString(local.resolve("to-change.txt"), "changed");
        await(() -> "changed".equals(remoteText("to-change.txt")));
        Files.writeString(local.resolve("to-change.txt"), "changed again");
        await(() -> "changed again".equals(remoteText("to-change.txt")));
    }

    @Test
    public void fileSavedThroughATemporaryNameOrMovedInFromOutsideArrives() throws Exception {
        Files.writeString(local.resolve("saved.txt.tmp"), "saved");
        // The file first appears under a .tmp name and only then under its real one.
        Files.move(local.resolve("saved.txt.tmp"), local.resolve("saved.txt"));
        // A folder beside local, outside the watched tree, so the move brings in a file whose
        // writing the watcher never saw.
        Path outside = Files.createTempDirectory(local.getParent(), "outside");
        Files.move(Files.writeString(outside.resolve("moved-in.txt"), "moved in"), local.resolve("moved-in.txt"));
        await(() -> "saved".equals(remoteText("saved.txt")) && "moved in".equals(remoteText("moved-in.txt")));
    }

    @Test
    public void renameAndDeleteReachTheServer() throws Exception {
        Files.move(local.resolve("to-rename.txt"), local.resolve("renamed.txt"));
        Files.delete(local.resolve("to-delete.txt"));
        // renamed.txt must hold the seed text to-rename.txt, so the server has the moved file, not
        // a new one.
        await(() -> "to-rename.txt".equals(remoteText("renamed.txt")) && !Files.exists(remote.resolve("to-rename.txt"))
                && !Files.exists(remote.resolve("to-delete.txt")));
    }

    @Test
    public void newFolderArrivesWithItsFile() throws Exception {
        Files.createDirectory(local.resolve("folder"));
        Files.writeString(local.resolve("folder/inside.txt"), "inside");
        await(() -> "inside".equals(remoteText("folder/inside.txt")));
        assertTrue(standIn.output().contains("C> MKDIR:folder\n"));
        // No backslash anywhere in the output means every name was sent with forward slashes.
        assertFalse(standIn.output().contains("\\"));
    }

    @Test
    public void temporaryNamesAreNotSent() throws Exception {
        Files.writeString(local.resolve("~$a.docx"), "lock");
        Files.writeString(local.resolve("a.tmp"), "tmp");
        Files.writeString(local.resolve("after.txt"), "after");
        // Events are handled in order: once after.txt is there, the temporary names were passed over.
        await(() -> "after".equals(remoteText("after.txt")));
        assertFalse(Files.exists(remote.resolve("~$a.docx")));
        assertFalse(Files.exists(remote.resolve("a.tmp")));
        // No line the client sent mentions .tmp.
        assertEquals(-1, standIn.output().indexOf(".tmp"));
    }
}
