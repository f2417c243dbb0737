/*
 * Shared constants for buffer sizes, the debug verbosity threshold and the log file name.
 */
package Client;

public class Config {    
    static final int FILENAME_BUFF = 512; // 512 byte
    static final int FILE_BUFF = 4096; // 4 Kbyte
    public static final int VERBOSE = 0;
    public static final String LOGFILE = "client.log";
}
