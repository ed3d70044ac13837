/*
 * Computes MD5 digests as lower-case hex strings, either of a string's UTF-8 bytes or of a file's
 * contents read in 8 KB chunks. Both paths take a fresh digest from newDigest and turn its 16-byte
 * result into 32 hex characters through toHex. No state is shared between calls.
 */
package com.beldedor.dailygames.ext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text.
     */
    public static String md5(String text) {
        MessageDigest digest = newDigest();
        return toHex(digest.digest(text.getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * Lower-case hex MD5 of the file contents; null on any I/O error, never throws.
     */
    public static String md5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = newDigest();
            byte[] buffer = new byte[8192];
            // read returns -1 only at end of stream, and only the n bytes actually read are
            // digested, because the last chunk usually fills only part of the buffer.
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on both return paths; in is still null when the FileInputStream constructor
            // failed.
            IoUtils.closeQuietly(in);
        }
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Gives two hex digits per byte, high nibble first; the 0xf mask drops the sign bits
            // that >> copies in, so byte -1 (0xff) gives "ff", not a negative digit.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
