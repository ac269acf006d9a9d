/*
 * Resolves paths inside one cache folder and creates the download and thumbnail sub-folders
 * whenever their paths are asked for; clearing and sizing walk the tree recursively.
 */
package cache;

import java.io.File;

/**
 * The cache folder, with sub-folders for downloads and thumbnails made on demand.
 */
public class DiskCache {

    private final File dir;

    public DiskCache(File dir) {
        this.dir = dir;
    }

    public String getCacheDir() {
        return dir.getAbsolutePath();
    }

    public String getCacheDownloadDir() {
        return subDir("download");
    }

    public String getCacheThumbnailDir() {
        return subDir("thumbnail");
    }

    public File getThumbnail(String name) {
        return new File(getCacheThumbnailDir(), name);
    }

    /** Deletes every cached file; the folders stay. */
    public void clearCache() {
        clear(dir);
    }

    /** Bytes of all cached files. */
    public long getCacheFileSize() {
        return size(dir);
    }

    private String subDir(String name) {
        File sub = new File(dir, name);
        // Runs on every call with its result ignored, so the path is returned even if the folder
        // could not be made.
        sub.mkdirs();
        return sub.getAbsolutePath();
    }

    /**
     * Depth first, and only files are deleted, so every folder survives; listFiles gives null for
     * a file or an unreadable folder, which ends that branch.
     */
    private static void clear(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            clear(children[i]);
            if (children[i].isFile()) {
                children[i].delete();
            }
        }
    }

    /**
     * A missing path is neither a file nor listable, so it counts as 0 bytes.
     */
    private static long size(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            size += size(children[i]);
        }
        return size;
    }
}
