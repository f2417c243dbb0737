package Client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/FileServer.java, the FileServer stand-in, in a process of its own on a free port, and
 * keeps what it prints (each line the client sends, behind "C> ").
 */
class StandIn {

    static final Path ROOT = Paths.get(System.getProperty("project.root"));
    static final Path KEYS = ROOT.resolve("stubs/keys");

    final Path folder;
    final int port;
    private Process process;
    private StringBuffer output;

    StandIn(Path folder, int syncVersion) throws Exception {
        this.folder = folder;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        start(syncVersion);
    }

    void start(int syncVersion) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, ROOT.resolve("stubs/FileServer.java").toString(), String.valueOf(port),
                folder.toString(), KEYS.resolve("server.jks").toString(), "changeit", String.valueOf(syncVersion))
                .redirectErrorStream(true).start();
        StringBuffer out = new StringBuffer();
        output = out;
        CountDownLatch ready = new CountDownLatch(1);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread thread = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    out.append(line).append('\n');
                    if (line.contains("listening")) ready.countDown();
                }
            } catch (IOException e) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        if (!ready.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("the stand-in did not start:\n" + out);
        }
    }

    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** What it printed since it was last started. */
    String output() {
        return output.toString();
    }

    /** client.conf lines for a client that syncs rootDir with this stand-in. */
    String[] clientConf(Path rootDir, String keyStoreType) {
        return clientConf(rootDir, port, keyStoreType);
    }

    /** client.conf lines for a client that syncs rootDir with a server on this port. */
    static String[] clientConf(Path rootDir, int port, String keyStoreType) {
        String keyStore = keyStoreType.equals("jks") ? "client.jks" : "client.p12";
        return new String[] {
            "rootDir=" + rootDir + "/",
            "serveraddress=127.0.0.1",
            "serverport=" + port,
            "keyStoreType=" + keyStoreType,
            "keyStore=" + KEYS.resolve(keyStore),
            "keyStorePass=changeit",
            "caKeyStore=" + KEYS.resolve("ca.jks"),
            "caStorePass=changeit"
        };
    }
}
