/*
 * Acts as a TLS server on the loopback address that accepts one client connection in the
 * background and lets a test drive it byte by byte. The key store is used for both keys and trust,
 * and a client certificate is required. sendRaw, send and readLine wait up to 30 s for the
 * connection, and close releases both sockets.
 */
package Client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * A TLS server in the test itself, with the stand-in's key store, for one client connection:
 * the test says each line and byte it sends, in the pieces it chooses, and reads what the client
 * answers.
 */
class Peer implements AutoCloseable {

    private final SSLServerSocket server;
    private final CompletableFuture<SSLSocket> socket;

    Peer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(StandIn.KEYS.resolve("server.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 picks a free port; a backlog of 1 fits the single connection.
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setNeedClientAuth(true);
        // Accepting on another thread lets the constructor return so the client can be started;
        // the handshake done here means callers get an established session.
        socket = CompletableFuture.supplyAsync(() -> {
            try {
                SSLSocket s = (SSLSocket) server.accept();
                // A 30 s read timeout keeps readLine from hanging on a silent client.
                s.setSoTimeout(30000);
                s.startHandshake();
                return s;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    int port() {
        return server.getLocalPort();
    }

    /** Each piece goes out on its own flush. */
    void sendRaw(byte[]... pieces) throws Exception {
        for (byte[] piece : pieces) {
            socket.get(30, TimeUnit.SECONDS).getOutputStream().write(piece);
            // Flushing after each piece sends it without waiting for the next one.
            socket.get().getOutputStream().flush();
        }
    }

    void send(String... lines) throws Exception {
        for (String line : lines) {
            sendRaw((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The client's next line; null once it closed the connection. */
    String readLine() throws Exception {
        InputStream in = socket.get(30, TimeUnit.SECONDS).getInputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time, so nothing after the newline is taken from the stream.
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws Exception {
        server.close();
        // The accepted socket is closed only if the accept succeeded; closing the server first
        // ends an accept still pending.
        if (socket.isDone() && !socket.isCompletedExceptionally()) socket.get().close();
    }
}
