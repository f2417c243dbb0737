/*
 * Runs the client side of a TLS connection to one server, carries text commands and raw file bytes
 * over it, and applies received files under a local root directory. connect() builds an SSL
 * context from the configured key store, opens the socket and performs the handshake. Only after
 * that does it wrap the socket streams into the shared reader, writer and buffered byte streams
 * that every send and receive method uses, so those methods need a successful connect first.
 * Incoming files go to a temporary file, are checked against the announced size and are moved
 * under rootDir. Outgoing files can be announced as list lines and streamed as bare bytes.
 * Directory and file listings come from walking a tree and recording paths relative to its root.
 */
package Client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Holds at most one connection at a time: the socket and the six stream wrappers are fields that
 * each connect replaces, and rootDir bounds where received files may be written.
 */
public class SSLClient {
        
    private String host;
    private int port;
    /**
     * Received names are joined to it by plain string concatenation. With rootDir "/data/", the
     * name "a/b.txt" becomes "/data/a/b.txt", so rootDir needs its trailing separator for the join
     * to land inside it.
     */
    private String rootDir;
    private String separator;
    
    /**
     * Stays null until connect() creates the socket, which is why disconnect() checks it before
     * closing.
     */
    private SSLSocket sslSocket = null;
    
    /**
     * These stream fields are set only by prepare_data_buffers after a successful handshake. Until
     * then they are null, and any send or receive call would dereference null.
     */
    private InputStream inputStream;
    private OutputStream outputStream;    
    /**
     * Package-private, unlike the other stream fields; it reads the UTF-8 lines for getMessage,
     * getMessage2 and waitForMessage.
     */
    BufferedReader inMessage;
    private PrintWriter outMessage;

    /**
     * The raw byte path used by getByteMessage, receiveRawFile, receiveFile and sendRawFile. It
     * wraps the same socket streams as the line reader and writer.
     */
    private BufferedInputStream bis;
    private BufferedOutputStream bos;    
    
    /**
     * Becomes true only after a successful handshake in connect(). It goes back to false on a
     * failed handshake or on a disconnect() that completes without an exception.
     */
    private boolean isConnected =  false;
    private final ClientSettings config;
    
    /**
     * Host, port and rootDir are copied once here. The store type, store paths and passwords are
     * read from config again on every connect(), so a reconnect picks those up fresh. No network
     * I/O happens in the constructor.
     */
    SSLClient(ClientSettings config) {
        this.host = config.getServerAddress();
        this.port = config.getServerPort();
        this.rootDir = config.getRootDir();
        this.separator = FileSystems.getDefault().getSeparator();
        this.config = config;
    }
    
    /**
     * Registered on each new socket in connect() before the handshake starts, so JSSE calls it
     * once that handshake finishes. It only logs the negotiated cipher suite.
     */
    private class HandshakeListener implements HandshakeCompletedListener {
        @Override
        public void handshakeCompleted(HandshakeCompletedEvent e){
            Logger.debug("Handshake выполнен успешно.");
            Logger.debug("Using cipher suite: " + e.getCipherSuite());
        }    
    }
    
    public String getRootDir() {
        return this.rootDir;
    }

    public String getSeparator() {
        return this.separator;
    }    
    
    /**
     * The store type is matched exactly and case-sensitively against "pkcs12" and "jks". Any other
     * value, for example "PKCS12", yields null, and so does either builder on any exception.
     */
    private SSLContext createSSLContext() {
        if(config.getStoreType().equals("pkcs12")) {
            return this.createSSLContextP12();
        }
        else if(config.getStoreType().equals("jks")) {
            return this.createSSLContextJKS();
        }
        else {
            return null;
        }
    }
    
    /**
     * Builds a TLSv1.2 context from SunX509 key and trust factories. Any failure, such as a
     * missing file, a wrong password or an unknown algorithm, prints the stack trace and returns
     * null. The null passed as the third argument to init lets the context use its default
     * SecureRandom.
     */
    private SSLContext createSSLContextJKS() {
        KeyStore keyStore;
        KeyManager[] km;
        TrustManager[] tm;
        
        try {
            // A single JKS store supplies both the client key and the trusted certificates. Its
            // keys are read with the store password.
            keyStore = KeyStore.getInstance("JKS");
            keyStore.load(new FileInputStream(config.getKeyStore()), config.getKeyStorePass().toCharArray());

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            keyManagerFactory.init(keyStore, config.getKeyStorePass().toCharArray());
            km = keyManagerFactory.getKeyManagers();


            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
            trustManagerFactory.init(keyStore);
            tm = trustManagerFactory.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(km, tm, null);	
            
            return sslContext;
        }
        catch(Exception ex){
            ex.printStackTrace();
            return null;
        }            
    }    
    
    /**
     * Takes the client key from a PKCS12 file and the trusted certificates from a separate JKS
     * file that has its own password. Both files must load, or the stack trace is printed and null
     * is returned.
     */
    private SSLContext createSSLContextP12() {
        KeyStore keyStore;
        KeyManager[] km;
        TrustManager[] tm;
        
        try {
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new FileInputStream(config.getKeyStore()), config.getKeyStorePass().toCharArray());

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, config.getKeyStorePass().toCharArray());
            km = keyManagerFactory.getKeyManagers();


            KeyStore trustStore = KeyStore.getInstance("JKS");
            trustStore.load(new FileInputStream(config.getCAStore()), config.getCAStorePass().toCharArray());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            tm = trustManagerFactory.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(km, tm, null);	
            
            return sslContext;
        }
        catch(Exception ex){
            ex.printStackTrace();
            return null;
        }  
    }

    /**
     * Connects once. It ignores the boolean result and swallows any exception, including a runtime
     * one from a null context, so callers learn the outcome only through isConnected().
     */
    public void run() {
        try {

            connect();
            
        } 
        catch (Exception e) {
        }
    }
    
    public boolean isConnected() {
        return isConnected;
    }
    
    /**
     * The first close that throws skips the remaining closes and leaves isConnected unchanged.
     * After a connect that failed there may be no streams, or no socket, to close.
     */
    private void disconnect() {
        try {
            if (inputStream != null) {
                inputStream.close();
                outputStream.close();
                inMessage.close();        
                outMessage.close(); 

                bis.close();
                bos.close();
            }

            if (sslSocket != null)
                sslSocket.close();
            
            isConnected = false;
            Logger.console("Нет соединения с сервером.");
        }
        catch (IOException e) {
            Logger.console("Неожиданная ошибка при отсутствии соединения с сервером.");
        }
    }
    
    /**
     * Tears down the current streams and socket, then runs a full connect(), which rebuilds the
     * SSL context from config. It returns connect()'s result unchanged.
     */
    public boolean reconnect() {
        disconnect();
        
        if(connect() == true)
            return true;
        else 
            return false;
    }
    
    public boolean checkConnection() {
        // Timeout is 2000 ms. A timeout and any other I/O error both return false, with different
        // log lines. The check connects a plain socket of its own, since the SSL socket is already
        // connected once connect() has run.
        int timeout = 2000;
        // InetSocketAddress resolves the host name here. The probe below tests only TCP
        // reachability, with no TLS handshake, and try-with-resources closes it whether or not
        // connect succeeds.
        SocketAddress socketAddress = new InetSocketAddress(host, port);
        
        try (Socket probe = new Socket()) {
            probe.connect(socketAddress, timeout);
        }
        catch (SocketTimeoutException exception) {
            Logger.console("Таймаут соединения с сервером, сервер недоступен."); 
            return false;
        } 
        catch (IOException e) {
            Logger.console("Нет соединения с сервером.");
            return false;
        } 
        
        return true;        
    }
    
    /**
     * The order matters. The context comes first, and createSocket(host, port) opens TCP at once.
     * Suites, client mode and the listener must all be set before startHandshake, or they would
     * not apply to this handshake or the completion event would be missed. Streams are wrapped
     * only after the handshake succeeds. ConnectException is caught ahead of IOException because
     * it is a subclass.
     */
    private boolean connect() {
        try {
     
            SSLContext sslContext = createSSLContext();
            
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // A refused connection throws ConnectException right here and is reported as "Сервер
            // недоступен!". Other socket errors return false silently.
            sslSocket = (SSLSocket) sslSocketFactory.createSocket(host, port);
            // The context's default suites: the anonymous, NULL and export suites that the socket
            // also supports are not among them.
            sslSocket.setEnabledCipherSuites(sslContext.getDefaultSSLParameters().getCipherSuites());
            sslSocket.setUseClientMode(true);
            
            sslSocket.addHandshakeCompletedListener(new HandshakeListener());
            
            // When the handshake fails, the opened socket stays in sslSocket and the stream fields
            // keep their earlier values; a later disconnect() or close() releases that socket.
            if(handshake() == true) {
                isConnected = true;
                sslSessionInfo(sslSocket);
                prepare_data_buffers(sslSocket);
                Logger.console("SSL клиент запущен.");
                return true;
            }
            else {
                Logger.console("SSL клиент запущен, но возникла ошибка handshake.");
                isConnected = false;
                return false;
            }   
        } 
        catch (ConnectException e) {
            Logger.console("Сервер недоступен!");
            return false;
        }            
        catch (IOException e) {
            return false;
        }   
    }
    
    /**
     * Wraps the two socket streams twice: once as a UTF-8 line reader and writer for commands, and
     * once as buffered byte streams for raw data. It returns false without touching the fields if
     * the socket is not connected or is already closed.
     */
    private boolean prepare_data_buffers(SSLSocket socket) {
        try {
            if(socket.isConnected() && socket.isClosed() == false) {
                inputStream = sslSocket.getInputStream();
                outputStream = sslSocket.getOutputStream();
            
                inMessage = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                outMessage = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));      
            
                bis = new BufferedInputStream(inputStream);
                bos = new BufferedOutputStream(outputStream);
            }
            else {
                return false;
            }
        }
        catch(IOException e) {
            Logger.debug("Data buffers prepare error.");
            return false;
        }
        return true;
    }
    
    /**
     * startHandshake blocks until negotiation ends. Any IOException, such as a rejected
     * certificate or a protocol mismatch, is logged and turned into false.
     */
    private boolean handshake() {
        try {
            sslSocket.startHandshake();
            return true;
        } catch (IOException e) {
            Logger.console("Handshake error");
            return false;
        }        
    }
    
    private void sslSessionInfo(SSLSocket socket) {
        
        
        
    }
    
    /**
     * Makes a single read into a 20-byte buffer and decodes the whole buffer with the platform
     * default charset. If fewer than 20 bytes arrive, the unfilled bytes stay zero and become part
     * of the returned string. An I/O error returns "".
     */
    public String getByteMessage() {
        String res = "";
        
        try {

            byte[] buffer = new byte[20];
            bis.read(buffer);
            res = new String(buffer);
            Logger.debug(res);
            
        } catch (IOException e) {
            Logger.console("Не удалось принять сообщение (getByteMessage).");
        }
        
        return res;        
    }
    
    /**
     * Same as the 20-byte version but sized by the caller. A size of 0 returns "" without waiting
     * for data, and a negative size throws NegativeArraySizeException, which is not caught here.
     */
    public String getByteMessage(int size) {
        String res = "";
        
        try {
            byte[] buffer = new byte[size];
            bis.read(buffer);
            res = new String(buffer);
            Logger.debug(res);            
        } catch (IOException e) {
            Logger.console("Не удалось принять сообщение (getByteMessage) длиной " + size + " байт.");
        }
        
        return res;        
    }
    
    /**
     * Lets the caller tell three outcomes apart: end of stream gives "", a SocketException gives
     * "[SOCKET_EXCEPTION]", and any other IOException gives "[IO_EXCEPTION]". SocketException must
     * be caught first because it extends IOException.
     */
    public String getMessage() {
        
        String message = null;
        
        try {
            
            
            if ((message = inMessage.readLine()) == null) {
                return "";
            }
            
            return message;     
            
        } catch (SocketException e) {
            Logger.console("Ошибка чтения сокета [SOCKET_EXCEPTION]: сервер недоступен.");
            return "[SOCKET_EXCEPTION]";
        } 
        catch (IOException e) {
            return "[IO_EXCEPTION]";
        }
        
    }
    
    /**
     * Has the same end-of-stream result as getMessage(), "", but leaves every I/O exception to the
     * caller.
     */
    public String getMessage2() throws SocketException, IOException {        
        String message = null;

        if ((message = inMessage.readLine()) != null) {
            return message;
        }
            
        return ""; 
    }      
    
    /**
     * Reads and discards lines until one equals the argument exactly, which is case-sensitive. For
     * example, waiting for "OK" while the server sends "BUSY" and then "OK" drops "BUSY" and
     * returns true. It returns false at end of stream or on an I/O error, and blocks for as long
     * as non-matching lines keep arriving.
     */
    public boolean waitForMessage(String message) {
        String msg;
        boolean result = false;

        try {
            while((msg = inMessage.readLine()) != null) {

                if(msg.equals(message)) {
                    Logger.debug("(waitForMessage): " + msg);
                    result = true;
                    break;
                }
            }
        }
        catch (IOException e) {
            Logger.debug("Ошибка при ожидании команды \"" +
                         message + "\": " + e.toString());            
        }
        
        return result;
    }
    
    /**
     * println appends the platform line separator, and the flush is needed because the PrintWriter
     * was built without autoflush, so without it the line would wait in the buffer.
     */
    public void sendMessage(String message) {
        Logger.syscons("CLIENT> " + message);
        outMessage.println(message);
        outMessage.flush();
    }    

    /**
     * Sends the text in the platform default charset with no line terminator, so the receiver must
     * know the length some other way. Any exception, including one from a null stream, is only
     * logged.
     */
    public void sendByteMessage(String message) {
        
        Logger.debug("CLIENT> " + message);

        try {
            bos.write(message.getBytes());
            bos.flush();
        }
        catch (Exception e) {
            Logger.console("Не удалось отправить byte сообщение");
        }
    }
    
    /**
     * Closes only the socket, ignores any exception (including one when no socket exists) and
     * leaves isConnected unchanged.
     */
    public void close() {
        
        try {
            sslSocket.close();
        } catch (Exception e) {
            
        }
    }        
    
    /**
     * Reads one file sent as a fixed-size header followed by the body, rejects names that resolve
     * outside rootDir and creates missing parent directories. An empty file is created directly; a
     * non-empty body goes to a temp file that is then moved into place. res becomes true only on
     * the non-empty path after a successful move, so the zero-size branch returns false even when
     * it creates the file.
     */
    public boolean receiveRawFile() { 
    
        File file = null;
            
        String filename = "";
        long filesize = 0;        
        long lastMod = 0;
        Path tempFilePath = null;
        boolean res = false;

        try {

            // Header: file size (8 bytes), last modified time (8 bytes), file name (512 bytes)
            byte[] buffer1 = new byte[8];
            // readNBytes blocks until the full 8 bytes have arrived or the stream ends, unlike a
            // single read.
            bis.readNBytes(buffer1, 0, buffer1.length);
            filesize = Helper.bytesToLong(buffer1);
            buffer1 = null;
            
            buffer1 = new byte[8];
            bis.readNBytes(buffer1, 0, buffer1.length);
            lastMod = Helper.bytesToLong(buffer1);
            buffer1 = null;

            byte[] buffer2 = new byte[Config.FILENAME_BUFF];
            bis.readNBytes(buffer2, 0, buffer2.length);
            // The name is decoded with the platform default charset. trim() then strips the
            // padding, because String.trim removes every char up to U+0020, zero bytes included:
            // "a.txt" followed by zero bytes becomes "a.txt".
            filename = new String(buffer2);
            filename = filename.trim();
            System.out.println("(receiveRawFile) filename: " + filename);
            buffer2 = null;

            
            
            Path path;
            
            try {
                // A name with characters the file system rejects throws InvalidPathException here,
                // and the method returns false without replying to the server.
                path = Paths.get(rootDir + filename);
                
                // Example: rootDir "/data/" with name "../etc/x" gives "/data/../etc/x", which
                // normalizes to "/etc/x" and is refused. The refusal sends no reply, and the
                // header has already been consumed.
                if(isInsideRootDir(path) == false) {
                    System.out.println("(receiveRawFile) Путь вне корневой директории: '" + filename + "'.");
                    return res;
                }
                
                File parent = path.getParent().toFile();
                
                if(parent.exists() == false) {
                    if(parent.mkdirs() == false)
                    {
                        System.out.println("(receiveRawFile) Не удалось создать родительскую директорию: '" + parent.toString() + "'.");
                        return res;
                    }
                }
                else {
                    System.out.println("(receiveRawFile) Директория '" + parent.toString() + "' уже есть. Создавать не надо.");
                }
            }
            catch(InvalidPathException e){
                return res;
            }
            
            
            // With a zero size no body bytes follow the header, so nothing more is read. An
            // existing non-empty file with that name is left untouched and an existing empty one
            // only gets its timestamp, both without a reply. A new file is answered with
            // FILE_RECEIVED or FILE_RECEIVING_ERROR.
            if(filesize == 0) {
                File newFile = new File(rootDir + filename);

                if(newFile.exists()) {                
                    if(newFile.length() == 0) {                
                        newFile.setLastModified(lastMod);                        
                    }
                    else {
                        System.out.println("(receiveRawFile) Файл с таким именем и не нулевого размера уже существует: '" + filename + "'.");
                    }
                }
                else {
                    if(newFile.createNewFile() == true) {
                        newFile.setLastModified(lastMod);
                        System.out.println("(receiveRawFile) Создан пустой файл '" + filename + "'.");
                        sendMessage("FILE_RECEIVED");
                    }
                    else {
                        System.out.println("(receiveRawFile) Ошибка создания пустого файла '" + filename + "'.");
                        sendMessage("FILE_RECEIVING_ERROR");
                    }                    
                }                
                
            }
            

            else {
                
                try {
                    
                    // Uses the same directory choice as tmpFileName(): java.io.tmpdir/javaclient,
                    // created if missing, or else java.io.tmpdir itself. If the system temp
                    // directory is missing or creation throws, tempFilePath stays null.
                    String tmpSystemDir = System.getProperty("java.io.tmpdir");
                    Logger.debug("Temp system dir: " + tmpSystemDir);
                    File tmpDir = new File(tmpSystemDir);

                    if(tmpDir.exists()) {  

                        File tmpDirClient = new File(tmpSystemDir, "javaclient");
                        
                        if(tmpDirClient.isDirectory()) {
                            tempFilePath = Files.createTempFile(tmpDirClient.toPath(), null, ".raw");   
                        }
                        else {
                            if(tmpDirClient.mkdir()) {
                                tempFilePath = Files.createTempFile(tmpDirClient.toPath(), null, ".raw");   
                            }
                            else {
                                tempFilePath = Files.createTempFile(tmpDir.toPath(), null, ".raw");           
                            }
                        }   
                        
                    }
                    else {
                        Logger.debug("Системная временная папка недоступна (tmpDir: " + tmpDir.toString() + ")");
                    }
                }
                catch (IOException e){
                    
                }
                
                // When no temp file could be made, the body is left unread in the stream and no
                // reply is sent.
                if(tempFilePath != null) {

                    Logger.debug("Временный файл: " + tempFilePath);
                    file = tempFilePath.toFile();
                
                    BufferedOutputStream fOut;
                    OutputStream os;
                    int bytestotal = 0;
                    os = new FileOutputStream(file);
                    fOut = new BufferedOutputStream(new FileOutputStream(file));
                    byte[] buffer = new byte[Config.FILE_BUFF];

                    
                    int length = 0;
                    // Each read asks for no more than the bytes still missing, so the bytes after
                    // the file stay in the stream and the total never goes past filesize. Reading
                    // stops once the running total reaches filesize or the stream ends.
                    while ((length = bis.read(buffer, 0, (int) Math.min(buffer.length, filesize - bytestotal))) > 0)
                    {
                        fOut.write(buffer, 0, length);
                        bytestotal += length;


                        // The temp file gets the sender's timestamp before it is moved.
                        if (bytestotal == filesize) {
                            fOut.close();
                            os.close();
                            file.setLastModified(lastMod);                        
                            System.out.println("(receiveRawFile) File received");
                            break;   
                        }
                        else if(bytestotal > filesize) {
                            fOut.close();
                            os.close();                        
                            throw new FileSizeReceiveException("Expected and actual filesize not equals", bytestotal, filesize);
                        }
                    }
                    
                    // Closing again after the break has no effect, since closing a closed
                    // FileOutputStream does nothing. This close is what releases the file when the
                    // stream ended before filesize bytes arrived.
                    fOut.close();
                    os.close();
                    
                
                    // Success is judged by the length on disk, not by the loop counter.
                    // FILE_RECEIVED is sent only once the file is moved into place; a failed move
                    // is answered with FILE_RECEIVING_ERROR.
                    if(file.length() == filesize) {
                        File newFile = new File(rootDir + filename);

                        // moveFile also moves a file from a temp folder on another file system.
                        // If the move fails, the data stays under its temp name and the method
                        // returns false.
                        if(moveFile(file, newFile)) {
                            sendMessage("FILE_RECEIVED");  
                            System.out.println("(receiveRawFile) Файл скопирован успешно, ожидаемый и фактичекий размеры совпадают.");
                            file = null;
                            newFile = null;
                            res = true;
                        }
                        else {
                            System.out.println("(receiveRawFile) Данные файла были скопированы успешно, но произошла ошибка доступа. "
                                               + "Временное имя скопированного файла: " + file.getName());
                            sendMessage("FILE_RECEIVING_ERROR");
                            file = null;
                            newFile = null;
                        }                    
                    }
                    else {
                        // Example: 1000 bytes announced but the stream ended after 600, so 600 is
                        // not 1000 and FILE_RECEIVING_ERROR is sent. The partial temp file is left
                        // where it is.
                        System.out.println("(receiveRawFile) Внимание! Ожидаемый (" + filesize + 
                                           ") и фактичекий (" + file.length() + ") размеры файла не совпадают!");
                        sendMessage("FILE_RECEIVING_ERROR");
                        res = false;
                        file = null;
                    }

                }
                else {
                    Logger.debug("Ошибка создания временного файла! (null)");
                }
            }
        }
        catch (IOException | FileSizeReceiveException e) {
        
        }
        
        catch (Throwable e) {

        }
        
        // An IOException or FileSizeReceiveException anywhere above, and any other Throwable, ends
        // here with false and no reply.
        return res;
    }
    
    /**
     * Both sides are made absolute and normalized before comparing. Path.startsWith compares whole
     * name elements, so "/data2/x" does not count as inside "/data", while "/data/a/../b"
     * normalizes to "/data/b" and does.
     */
    private boolean isInsideRootDir(Path path) {
        Path base = Paths.get(rootDir).toAbsolutePath().normalize();
        return path.toAbsolutePath().normalize().startsWith(base);
    }
    
    /**
     * Files.createTempFile with a null prefix creates a new empty file with a unique name ending
     * in ".raw". The method returns null if java.io.tmpdir does not exist or creation fails; any
     * other Throwable is swallowed with the same null result.
     */
    private Path tmpFileName() {
        Path tempFilePath = null;
        
        try {
            String tmpSystemDir = System.getProperty("java.io.tmpdir");
            File tmpDir = new File(tmpSystemDir);

            if(tmpDir.exists()) {    
          
                File tmpDirClient = new File(tmpSystemDir, "javaclient");
                
                if(tmpDirClient.isDirectory()) {
                    tempFilePath = Files.createTempFile(tmpDirClient.toPath(), null, ".raw");   
                }
                else {
                    if(tmpDirClient.mkdir()) {
                        tempFilePath = Files.createTempFile(tmpDirClient.toPath(), null, ".raw");   
                    }
                    else {
                        tempFilePath = Files.createTempFile(tmpDir.toPath(), null, ".raw");           
                    }
                }                
            }
        }
        catch (IOException e){
            Logger.console("Ошибка создания временного файла");
        }     
        catch (Throwable e) {

        }         
        
        Logger.debug("Временный файл: " + tempFilePath);
        
        return tempFilePath;        
    }
    
    /**
     * Reads exactly filesize body bytes into a new temp file and returns it, or returns null. The
     * caller then owns the returned file and must move or delete it. A size of 0 returns an empty
     * temp file without reading, and a null filesize throws NullPointerException at the first
     * comparison, which is not caught here. Example: 1300 bytes are read as 512, 512 and 276.
     */
    public File receiveFile(Long filesize) {
        boolean result = false;
            
        File file = null;
        Path tempFilePath = null;

        long bytestotal = 0;
    
        try {         
            tempFilePath = tmpFileName();

            if (tempFilePath == null) {
                Logger.console("Ошибка создания временного файла!");
                return null;
            }

            Logger.debug("Временный файл: " + tempFilePath);
            file = tempFilePath.toFile();
            
            OutputStream os = null;

            if(filesize > 0) {
                try {
                    os = new FileOutputStream(file);
                    byte[] buffer = new byte[512];

                    int length = 0;
                    // Each read asks for no more than the bytes still missing, however short the
                    // pieces arrive, so the total never goes past filesize. The loop ends on
                    // reaching filesize or at the end of the stream.
                    while ((length = bis.read(buffer, 0, (int) Math.min(buffer.length, filesize - bytestotal))) > 0)
                    {
                        os.write(buffer, 0, length);
                        bytestotal += length;

                        if (bytestotal == filesize) {
                            os.close();
                            Logger.debug(3, "Получен файл (bytestotal == filesize): " + bytestotal + " байт");
                            break;   
                        }                        
                        else if(bytestotal > filesize) {
                            os.close();                        
                            throw new FileSizeReceiveException("Expected and actual filesize not equals", bytestotal, filesize);
                        }
                    }
                    // Repeats the close for the case where the loop ended at end of stream rather
                    // than at the break.
                    os.close();                
                }
                catch (FileSizeReceiveException e) {
                    Logger.console("Внимание! Ожидаемый (" + filesize + 
                                           ") и фактичекий (" + file.length() + ") размеры файла не совпадают!");
                    return null;
                }
            }
            
            // This check catches a stream that ended early. For example, 800 bytes on disk when
            // 1300 were expected means the temp file is deleted and null is returned.
            if(file.length() == filesize) {
                result = true;                               
            }
            else {
                Logger.console("Внимание! Ожидаемый (" + filesize + 
                                           ") и фактичекий (" + file.length() + ") размеры файла не совпадают! (2)");
                if(file.delete() == false) {
                    Logger.debug("Ошибка удаления временного файла: " + file.getName());
                }
                return null;
            }
        }
        catch (IOException e){
            return null;
        }
        
        return file; 
    }
    
    /**
     * Returns true only for a non-null file that exists on disk.
     */
    private boolean checkFile(File file) {
        if(file == null || file.exists() == false) {
            Logger.debug("Ошибка! Файл не существует.");
            return false;
        }

        return true;
    }
    
    /**
     * Streams only the file's bytes over the byte stream, with no header, flushing after each
     * chunk. An empty file returns true without writing anything. A missing file, or a read that
     * hits end of file before size bytes, returns false. The try-with-resources channel fails with
     * an IOException if the file cannot be opened, before any byte is sent.
     */
    public boolean sendRawFile(File file) {
        
        Path base = Paths.get(rootDir);
        
        boolean result = false;
        
        if (file == null || file.exists() == false) {
            Logger.console("Ошибка! Возможно, файл не существует.");
            return result;
        }
        
        try {
            BufferedInputStream in;
            
            String relativeFilePath;
            Long size;
            
            try (SeekableByteChannel fChan = Files.newByteChannel(file.toPath())) {
                    
                    in = new BufferedInputStream(new FileInputStream(file));
                    
                    try {
                        relativeFilePath = base.relativize(file.toPath()).toString();

                        if ((size = file.length()) < 0) {
                            System.out.println("Ошибка! Размер файла меньше или равен нолю!");   
                        } 
                        else if (size == 0) {
                            return true;
                        }
                        else {
                            int bytesread = 0;
                            long bytestotal = 0;
                            byte[] buff = new byte[Config.FILE_BUFF];

                            // in.read returns -1 at end of file, which ends the loop, so a file
                            // that shrank after its length was taken leaves result false.
                            while ((bytesread = in.read(buff)) > 0) {
                                bytestotal += bytesread;

                                bos.write(buff, 0, bytesread);
                                bos.flush();

                                // size was taken once before sending, so stopping here keeps the
                                // byte count at the announced length as long as the file is
                                // unchanged.
                                if (bytestotal == size) {
                                    result = true;
                                    break;
                                }
                                else if(bytestotal > size) {
                                    Logger.debug("Ошибка: отправлено больше байт, чем размер файла!");
                                    break;
                                }
                            }
                        }
                    } 
                    finally {
                        if (in != null) {
                            in.close();
                        }
                    }                
            }            
        } catch (IOException e) {
            Logger.debug(e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Writes a start marker, one line per regular file in the form "FILE:<length>:<lastModified
     * ms>:<path relative to rootDir>", and an end marker. With rootDir "/root", a 10-byte
     * "/root/a/b.txt" becomes "FILE:10:<ms>:a/b.txt". Directories are only printed locally, and an
     * empty list sends nothing at all, not even the markers.
     */
    public void sendFilesList(ArrayList<File> filesList) {
        
        Path base = Paths.get(rootDir);
        
        if (filesList.size() > 0) {
            
            outMessage.println("CLIENT_FILES_LIST_TO_UPLOAD");
            outMessage.flush();
            
            for (File f : filesList) {
                

                if (f.isDirectory()) {
                    
                    try {
                        System.out.println("DIR: AbsolutePath: " + f.getAbsolutePath() + ", CanonicalPath: " + f.getCanonicalPath());
                        
                        
                        
                    } 
                    catch (IOException e) {
                        System.err.println(e.getMessage());
                    }
                } 
                else {
                    // relativize needs the file path and rootDir to be of the same kind, both
                    // absolute or both relative, or it throws IllegalArgumentException.
                    outMessage.println("FILE:" + f.length() + ":" + f.lastModified() + 
                                       ":" + base.relativize(f.toPath()));
                    outMessage.flush();
                }
            }

            outMessage.println("END_CLIENT_FILES_LIST_TO_UPLOAD");
            outMessage.flush();
            
        } 
        else {
            System.out.println("Список файлов пуст, отправлять нечего.");
        }
    }
    
    /**
     * An existing target is deleted first, and a failed delete returns false with both files
     * untouched. If the delete succeeds but the move fails, the target is gone and the data
     * remains only at oldFile. Files.move may copy and then delete when the two paths are on
     * different file stores.
     */
    public boolean moveFile(File oldFile, File newFile) {
        
        if (newFile.exists()) {
            Logger.debug("(moveFile) Удаляем старый файл.");
            if (newFile.delete() == false) {
                Logger.console("Ошибка: существующий файл " + newFile.toString() + " не был удален.");
                return false;
            }
        }
            
        try {
            Files.move(oldFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            oldFile = null;
            newFile = null;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            oldFile = null;
            newFile = null;
            return false;
        }
    }    
    
    /**
     * createDirectories succeeds when the directory already exists. FileAlreadyExistsException
     * arises only when something that is not a directory sits at that path.
     */
    public boolean createDir(Path dir) {
        try {
            Files.createDirectories(dir);
            return true;
        } catch (FileAlreadyExistsException e) {
            Logger.console("Ошибка создания директории: директория с таким именем уже существует: " + dir);
            Logger.debug(e.getMessage());
            return false;
        }
         catch (IOException e) {
            System.err.println(e.getMessage());
            return false;
        }
    }
    
    /**
     * Deletes children before the directory itself, because File.delete fails on a non-empty
     * directory. Only the top-level result is returned, so a child that could not be deleted shows
     * up as the parent's delete failing. A path that does not exist counts as success.
     */
    public boolean deleteDir(File file) {
        boolean result;
        
        if(file.exists() == false)
            return true;
        
        if (file.isDirectory()) {
            for (File f : file.listFiles())
                deleteDir(f);
        }
        
        result = file.delete();
        
        // Logged whether or not the delete succeeded.
        Logger.debug("Deleted file/folder: " + file.getAbsolutePath());
        
        return result;
        
    }
    
    /**
     * Returns false both when the file is absent and when the delete fails. File.delete also
     * removes an empty directory.
     */
    public boolean deleteFile(File file) {
        
        if(file.exists()) {
            if(file.delete())
                return true;
        }
        
        return false;

    }     
    
    /**
     * preVisitDirectory runs for the start directory too, so the first entry always has the
     * relative path "" (base relativized against itself). Its size comes from Files.size, whose
     * meaning for a directory depends on the file system. An unreadable directory makes the walk
     * throw, because SimpleFileVisitor rethrows visit failures.
     */
    public ArrayList<DirHandler> dirsList(File parentDir) throws IOException {
        
        final ArrayList<DirHandler> list = new ArrayList<>();
        final Path base = parentDir.toPath();
        
        Files.walkFileTree(base, new SimpleFileVisitor<Path>() {
                      
            @Override
            public FileVisitResult preVisitDirectory(Path file, BasicFileAttributes attrs) throws IOException {
                
                if(Files.isDirectory(file))
                    list.add(new DirHandler(Files.size(file), 
                                            base.relativize(file).toString()));
                
                return FileVisitResult.CONTINUE;
            }
        });
        
        return list;
    }     
    
    /**
     * Records each entry the walk reports through visitFile, with its length, modification time
     * and path relative to parentDir; directories reach only preVisitDirectory, so none are
     * listed. As in dirsList, an I/O error during the walk propagates to the caller.
     */
    public ArrayList<FileHandler> filesList(File parentDir) throws IOException {
        
        final ArrayList<FileHandler> list = new ArrayList<>();
        final Path base = parentDir.toPath();
        
        Files.walkFileTree(base, new SimpleFileVisitor<Path>() {
                      
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            
                if (Files.isDirectory(file) == false)
                    list.add(new FileHandler(file.toFile().length(),
                                             file.toFile().lastModified(),
                                             base.relativize(file)));
                
                return FileVisitResult.CONTINUE;
            }
        });
        
        return list;
    }   
}
