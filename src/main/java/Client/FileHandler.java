/*
 * Holds one file's size, modification time and relative name, and compares entries by value on all
 * three fields, with hashCode built from the same fields so equal entries hash alike.
 */
package Client;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Size, modification time (ms) and name relative to the synchronised folder of one file.
 */
public class FileHandler {

    private final long size;
    private final long lastModified;
    private final String fileName;

    public FileHandler(long size, long lastModified, String fileName) {
        this.size = size;
        this.lastModified = lastModified;
        this.fileName = fileName;
    }

    /**
     * A Path becomes its toString form, so the separators are the platform's, e.g. sub\b.txt on
     * Windows.
     */
    public FileHandler(long size, long lastModified, Path fileName) {
        this(size, lastModified, fileName.toString());
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof FileHandler)) return false;
        FileHandler fh = (FileHandler) o;
        // Any difference, even one millisecond of mtime, makes two entries unequal.
        return size == fh.size && lastModified == fh.lastModified && fileName.equals(fh.fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(size, lastModified, fileName);
    }

    @Override
    public String toString() {
        return fileName + " (" + size + " байт, " + lastModified + ")";
    }
}
