/*
 * Extracts a zip archive into a destination folder entry by entry, and can report progress. unzip
 * checks the inputs and opens the archive; when a listener is given, it first counts the entries
 * so each progress call reports how many of the total are done. extractEntry then creates a folder
 * or copies one file for each entry, and skips entries whose resolved path falls outside the
 * destination.
 */
package com.beldedor.dailygames.util;

import com.common.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * Return codes of unzip. A missing source file returns 1, which has no constant here.
     */
    public static final int RET_OK = 3;
    public static final int RET_BROKEN = 5;
    public static final int RET_NONE = 0;
    
    public static int unzip(String srcFile, String dstDir) {
        return unzip(srcFile, dstDir, null);
    }

    /**
     * Returns RET_NONE for a null or blank source path and RET_BROKEN if the archive cannot be
     * opened. The destination folder is created before the source is checked. Once the archive is
     * open, RET_OK is returned even if some entries fail, because extractEntry catches its own
     * errors.
     */
    public static int unzip(String srcFile, String dstDir,
            ZipProgressListener listener) {
        if (srcFile == null || "".equals(srcFile.trim())) {
            return RET_NONE;
        }
        File fileFolder = new File(dstDir);
        if (!fileFolder.exists()) {
            fileFolder.mkdirs();
        }
        File sourceFile = new File(srcFile);
        if (!sourceFile.exists()) {
            return 1;
        }
        ZipFile zipFile = null;
        int progress = 0;
        int entries = 0;
        try {
            zipFile = new ZipFile(sourceFile);
            if (listener != null) {
                // Counting takes a full extra pass over the entries, so it runs only when a
                // listener will use the total.
                Enumeration<? extends ZipEntry> em = zipFile.entries();
                while (em.hasMoreElements()) {
                    em.nextElement();
                    entries++;
                }
                Logger.log("mergeZip entries: " + entries);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return RET_BROKEN;
        }
        Enumeration<? extends ZipEntry> e = zipFile.entries();
        String dst = fileFolder.getAbsolutePath();
        while (e.hasMoreElements()) {
            ZipEntry entry = e.nextElement();
            extractEntry(zipFile, entry, dst);
            if (listener != null) {
                progress++;
                listener.onProgress(entry.getName(), progress, entries);
            }
        }
        try {
            zipFile.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return RET_OK;
    }

    private static void extractEntry(ZipFile zipFile, ZipEntry entry, String dstDir) {
        InputStream in = null;
        FileOutputStream out = null;
        byte[] readContent = new byte[5 * 1024];
        try {
            String entryName = entry.getName();
            @SuppressWarnings("unused")
            String fileName = "";
            String filePath = "";

            if (entry.isDirectory()) {
                String folderName = entryName;
                File tmpFile = new File(dstDir + File.separator + folderName);
                if (!tmpFile.exists()) {
                    tmpFile.mkdirs();
                }
            } else {
                // Splits at the last separator. For "a/b.txt", end is 1, filePath is "a" and
                // fileName is "/b.txt", so joining them rebuilds dstDir/a/b.txt once the parent
                // folder exists.
                int end = entryName.lastIndexOf(File.separator);
                if (end != -1) {
                    fileName = entryName.substring(end, entryName.length());
                    filePath = entryName.substring(0, end);
                    File fileFolder = new File(dstDir + File.separator + filePath);
                    if (!fileFolder.exists()) {
                        fileFolder.mkdirs();
                    }
                } else {
                    filePath = "";
                    fileName = entryName;
                }
                File desFile = new File(dstDir + File.separator + filePath + fileName);
                // skip entries that would be written outside the destination folder
                if (!desFile.getCanonicalPath().startsWith(new File(dstDir).getCanonicalPath() + File.separator)) {
                    return;
                }
                in = zipFile.getInputStream(entry);
                // An existing file is truncated and rewritten by the output stream.
                if (!desFile.exists()) {
                    desFile.createNewFile();
                }
                out = new FileOutputStream(desFile);
                int len = 0;
                // Copies in 5 KB chunks until read returns no more bytes.
                while ((len = in.read(readContent)) > 0) {
                    out.write(readContent, 0, len);
                }
            }
        } catch (Exception e) {
            // roll back
            new File(dstDir).delete();
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                // roll back
                new File(dstDir).delete();
                e.printStackTrace();
            }
        }
    }

    public interface ZipProgressListener {
        public void onProgress(String name, int progress, int maxprogress);
    }
}
