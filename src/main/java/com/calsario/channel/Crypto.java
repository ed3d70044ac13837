package com.calsario.channel;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encoding of stored event values. Nothing decodes them on the device.
 */
class Crypto {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Base64 (NO_WRAP) of the UTF-8 text; null gives "".
     */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    /**
     * Same as encode, so a value goes through either one alike.
     */
    public static String encrypt(String text) {
        return encode(text);
    }
}
