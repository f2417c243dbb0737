package Client;

/**
 * Thrown when more bytes of a file arrive than its size said.
 */
public class FileSizeReceiveException extends Exception {

    public FileSizeReceiveException(String message, long actual, long expected) {
        super(message + " (получено " + actual + ", ожидалось " + expected + ")");
    }
}
