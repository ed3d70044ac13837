/*
 * File helpers: deletion delegates to FileOps, text is written and read as UTF-8, and
 * readFileAsText opens a stream that readStreamAsText reads fully and then closes.
 */
package com.beldedor.dailygames.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import com.beldedor.dailygames.ext.FileOps;

public class FileUtils {
    
    /**
     * 把本地文件删除
     */
    public static void deleteFile(File file) {
        FileOps.deleteFile(file);
    }
    
    public static void deleteFileByPath(String path) {
        FileOps.deletePath(path);
    }

    /**
     * Returns false only for null text, without touching the file. FileOutputStream truncates an
     * existing file. Any write or close failure is rethrown as RuntimeException carrying the path,
     * with the first failure kept as the cause, so otherwise the method returns true or throws.
     */
    public static boolean saveFileAsText(String text, File filePath) {
        boolean isSuccessful = false;
        if(text==null){
            return isSuccessful;
        }
        Exception exception = null;
        BufferedWriter bufferedWriter = null;
        OutputStreamWriter outWriter = null;
        try {
            outWriter = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
            bufferedWriter = new BufferedWriter(outWriter);
            bufferedWriter.write(text);
            isSuccessful = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            exception = e;
        } catch (Exception e) {
            exception = e;
        } finally {
            try {
                if(bufferedWriter!=null){
                    // write() alone does not flush; closing the BufferedWriter flushes its buffer
                    // and closes the writer under it, so without this the text may never reach the
                    // file.
                    bufferedWriter.close();
                }
                if(outWriter!=null){
                    outWriter.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (exception == null) {
                    exception = e;
                }
            }
        }

        if (exception != null) {
            throw new RuntimeException("saveFileAsText() " + filePath.getAbsolutePath(), exception);
        }
        return isSuccessful;
    }

    /**
     * 把本地文件读为字符串
     */
    public static String readFileAsText(File file) {
        String data = null;
        try {
            if(file.exists()) {
                InputStream is = new FileInputStream(file);
                data = readStreamAsText(is, true);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Copies the stream one byte at a time until read() returns -1, then decodes all bytes as
     * UTF-8. Any failure returns null. bCloseStream false leaves the stream open for the caller.
     */
    public static String readStreamAsText(InputStream is, boolean bCloseStream) {
        String data = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int nbReadB = 0;
            while ((nbReadB = is.read()) != -1) {
                bos.write(nbReadB);
            }
            byte[] bytes = bos.toByteArray();
            bos.close();
            data = new String(bytes, "UTF-8");
        } catch (Exception e) {
            data = null;
            e.printStackTrace();
        } finally {
            if (bCloseStream && is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }
}
