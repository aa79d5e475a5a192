package rs.lib.mp.file;

import java.io.File;

/**
 * A file or directory on the device's own storage, named by its path or its "file://" url.
 */
public class LocalFile extends File {
    public LocalFile(String path) {
        super(path.startsWith("file://") ? path.substring(7) : path);
    }

    public LocalFile(String parent, String child) {
        super(parent, child);
    }

    @Override
    public LocalFile[] listFiles() {
        String[] names = list();
        // Null when this is not a directory or can't be listed, as with File.listFiles.
        if (names == null) return null;
        LocalFile[] files = new LocalFile[names.length];
        // Built from the names, so every entry is a LocalFile with this path as its parent.
        for (int i = 0; i < names.length; i++) files[i] = new LocalFile(getPath(), names[i]);
        return files;
    }
}
