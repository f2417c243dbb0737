package Client;

/**
 * A folder, by its name relative to the synchronised folder.
 */
public class DirHandler {

    private final long lastModified;
    private final String dirName;

    public DirHandler(long lastModified, String dirName) {
        this.lastModified = lastModified;
        this.dirName = dirName;
    }

    public String getDirName() {
        return dirName;
    }
}
