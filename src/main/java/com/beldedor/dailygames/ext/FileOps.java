package com.beldedor.dailygames.ext;

import java.io.File;

public class FileOps {
    /**
     * Deletes a file or a whole directory tree; a null or missing target is ignored.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Same as {@link #deleteFile(File)}; a null path is ignored.
     */
    public static void deletePath(String path) {
        if (path != null) {
            deleteFile(new File(path));
        }
    }
}
