package Client;

import java.nio.ByteBuffer;

public class Helper {

    /**
     * Reads 8 bytes, big-endian, as a long.
     */
    public static long bytesToLong(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getLong();
    }
}
