/*
 * Tests SSLClient's receiving side against a Peer that writes bytes in chosen pieces. Before each
 * test a fresh folder becomes rootDir in client.conf, and SSLClient connects to the peer using
 * ClientSettings. receiveFile takes a known byte count, while receiveRawFile reads a header and
 * answers FILE_RECEIVED.
 */
package Client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SSLClient receiving raw file bytes from a peer that sends them in pieces. */
public class TransferTest {

    private Path local;
    private Peer peer;
    private SSLClient client;

    @Before
    public void connect() throws Exception {
        ClientRun.reset();
        local = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "transfer");
        peer = new Peer();
        ClientRun.writeConf(StandIn.clientConf(local, peer.port(), "pkcs12"));
        client = new SSLClient(new ClientSettings());
        client.run();
        assertTrue(client.isConnected());
    }

    @After
    public void close() throws Exception {
        peer.close();
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size gives the same bytes on every run.
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void downloadSentInShortPiecesIsReceivedWhole() throws Exception {
        byte[] data = bytes(1200);
        // 100 bytes, then 1100, in two separate writes.
        peer.sendRaw(Arrays.copyOfRange(data, 0, 100), Arrays.copyOfRange(data, 100, 1200));

        File file = client.receiveFile(1200L);

        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    /** Size, mtime and a 512-byte name, then the file's bytes. */
    private static byte[] rawFile(String name, long mtime, byte[] data) {
        // The header is an 8-byte size and an 8-byte mtime, both big-endian, then the name
        // zero-padded to 512 bytes: 528 bytes before the data.
        return ByteBuffer.allocate(528 + data.length).putLong(data.length).putLong(mtime)
                .put(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 512)).put(data).array();
    }

    @Test
    public void rawFilesInPiecesAndBackToBackLandWholeFromATempFolderOnAnotherFileSystem() throws Exception {
        String tmpdir = System.getProperty("java.io.tmpdir");
        // /dev/shm is a memory-backed file system on Linux, so temp files and rootDir sit on
        // different file systems; finally restores the old value.
        System.setProperty("java.io.tmpdir", Files.createTempDirectory(Paths.get("/dev/shm"), "tmp").toString());
        try {
            byte[] a = rawFile("a.bin", 1600000000000L, bytes(5000));
            byte[] b = rawFile("sub/b.bin", 1500000000000L, bytes(700));
            // a is 5528 bytes. The first piece is its header plus 1000 data bytes; rest, 5228
            // bytes, holds a's last 4000 bytes and then all 1228 bytes of b at offset 4000.
            byte[] rest = Arrays.copyOfRange(a, 1528, a.length + b.length);
            System.arraycopy(b, 0, rest, a.length - 1528, b.length);
            peer.sendRaw(Arrays.copyOf(a, 1528), rest);

            assertTrue(client.receiveRawFile());
            assertTrue(client.receiveRawFile());

            // One acknowledgement per file, in order.
            assertEquals("FILE_RECEIVED", peer.readLine());
            assertEquals("FILE_RECEIVED", peer.readLine());
            assertArrayEquals(Arrays.copyOfRange(a, 528, a.length), Files.readAllBytes(local.resolve("a.bin")));
            assertEquals(1600000000000L, Files.getLastModifiedTime(local.resolve("a.bin")).toMillis());
            assertArrayEquals(Arrays.copyOfRange(b, 528, b.length), Files.readAllBytes(local.resolve("sub/b.bin")));
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }
}
