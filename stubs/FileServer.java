/*
 * STAND-IN for the FileServer that FileClient talks to: the real server is not to be had, so this
 * small working replacement serves a folder over TLS with the wire protocol the client's code
 * speaks (../shared/PROTOCOL.md). It is not the real server and is not shipped with the client.
 *
 * Start (no build step):
 *     java stubs/FileServer.java PORT FOLDER KEYSTORE PASSWORD [SYNC_VERSION]
 * KEYSTORE is a JKS with the server's key and the client certificates it trusts (stubs/keys/).
 * It listens on 127.0.0.1 and keeps its sync version (start value SYNC_VERSION, default 0) for
 * the life of the process. It prints each line a client sends.
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class FileServer {

    static Path root;
    static volatile int syncVersion;

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: java stubs/FileServer.java PORT FOLDER KEYSTORE PASSWORD [SYNC_VERSION]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        root = Paths.get(args[1]).toAbsolutePath().normalize();
        char[] password = args[3].toCharArray();
        syncVersion = args.length > 4 ? Integer.parseInt(args[4]) : 0;

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server.setNeedClientAuth(true);
        System.out.println("FileServer stand-in listening on 127.0.0.1:" + port + ", folder " + root
                + ", sync version " + syncVersion);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> new FileServer(socket).serve()).start();
        }
    }

    private final Socket socket;
    private InputStream in;
    private OutputStream out;

    FileServer(Socket socket) {
        this.socket = socket;
    }

    void serve() {
        try (Socket s = socket) {
            // One buffer for lines and raw bytes alike, so no line read swallows file bytes.
            in = new BufferedInputStream(s.getInputStream());
            out = new BufferedOutputStream(s.getOutputStream());
            System.out.println("connection from " + s.getRemoteSocketAddress());
            send("SYNC_VERSION:" + syncVersion);
            if (!"SYNC_VERSION_RECEIVED".equals(readLine())) return;
            sendListing();
            if (!"FILES_LIST_RECEIVED".equals(readLine())) return;
            String line;
            while ((line = readLine()) != null) {
                command(line);
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e);
        }
    }

    private void command(String line) throws IOException {
        if (line.startsWith("MKDIR:")) {
            Path dir = resolve(line.substring(6));
            if (Files.isDirectory(dir)) {
                send("DIR_EXISTS");
            } else {
                try {
                    Files.createDirectories(dir);
                    send("DIR_CREATED");
                } catch (IOException e) {
                    send("DIR_DOES_NOT_CREATED");
                }
            }
        } else if (line.startsWith("DELFILE:")) {
            delete(resolve(line.substring(8)));
        } else if (line.startsWith("RENAME:")) {
            Path from = resolve(line.substring(7));
            String next = readLine();
            if (next == null || !next.startsWith("RENAME_TO:")) {
                send("RENAME_ERROR");
                return;
            }
            try {
                Files.move(from, resolve(next.substring(10)));
                send("RENAME_OK");
            } catch (IOException e) {
                send("RENAME_ERROR");
            }
        } else if (line.startsWith("SET_SYNC_VERSION:")) {
            try {
                syncVersion = Integer.parseInt(line.substring(17));
                send("SYNC_VERSION:" + syncVersion);
            } catch (NumberFormatException e) {
                send("SYNC_VERSION_ERROR");
            }
        } else if (line.equals("CLNT_READY")) {
            send("SRV_READY");
        } else if (line.startsWith("FILE:")) {
            receive(line);
        } else if (line.startsWith("GETFILE:")) {
            upload(resolve(line.substring(8)));
        }
    }

    /** FILE:<size>:<mtime>:<name>, then REPLY, READY both ways, the raw bytes, FILE_RECEIVED. */
    private void receive(String line) throws IOException {
        Matcher m = Pattern.compile("FILE:([0-9]+):([0-9]+):(.*)").matcher(line);
        if (!m.matches()) return;
        long size = Long.parseLong(m.group(1));
        Path file = resolve(m.group(3));
        send("REPLY:" + size);
        if (!"READY".equals(readLine())) return;
        send("READY");
        byte[] data = in.readNBytes((int) size);
        if (data.length < size) return;
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, data);
            Files.setLastModifiedTime(file, FileTime.fromMillis(Long.parseLong(m.group(2))));
            send("FILE_RECEIVED");
        } catch (IOException e) {
            send("FILE_RECEIVING_ERROR");
        }
    }

    /** GETFILE: FILEINFO, the client's REPLY echoed, READY both ways, the raw bytes. */
    private void upload(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send("NO_FILE");
            return;
        }
        byte[] data = Files.readAllBytes(file);
        long mtime = Files.getLastModifiedTime(file).toMillis();
        send("FILEINFO:" + data.length + ":" + mtime);
        if (!("REPLY:" + data.length + ":" + mtime).equals(readLine())) {
            send("ERROR_REPLAY");
            return;
        }
        send("READY");
        if (!"READY".equals(readLine())) return;
        // One write of the whole file; the client reads exactly the size it was told.
        out.write(data);
        out.flush();
        System.out.println("download " + file + ": " + readLine());
    }

    private void delete(Path path) throws IOException {
        if (!Files.exists(path)) {
            send("NO_FILE_ON_SERVER");
        } else if (Files.isDirectory(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
                send("DIR_DELETED");
            } catch (IOException e) {
                send("DIR_DELETE_ERROR");
            }
        } else {
            try {
                Files.delete(path);
                send("FILE_DELETED");
            } catch (IOException e) {
                send("FILE_DELETE_ERROR");
            }
        }
    }

    /** FILES_ON_SERVER, a DIR or FILE line for each entry below the root, END_OF_FILES_ON_SERVER. */
    private void sendListing() throws IOException {
        List<Path> entries;
        try (Stream<Path> walk = Files.walk(root)) {
            entries = walk.filter(p -> !p.equals(root)).collect(Collectors.toList());
        }
        send("FILES_ON_SERVER");
        for (Path p : entries) {
            String mtime = String.format("%013d", Files.getLastModifiedTime(p).toMillis());
            String name = root.relativize(p).toString();
            if (Files.isDirectory(p)) {
                send("DIR:" + mtime + ":" + name);
            } else {
                send("FILE:" + Files.size(p) + ":" + mtime + ":" + name);
            }
        }
        send("END_OF_FILES_ON_SERVER");
    }

    /** The client sends names with its own separator: take both. */
    private Path resolve(String name) {
        return root.resolve(name.replace('\\', '/')).normalize();
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) return null;
        String text = line.toString(StandardCharsets.UTF_8);
        if (text.endsWith("\r")) text = text.substring(0, text.length() - 1);
        System.out.println("C> " + text);
        return text;
    }

    private void send(String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
