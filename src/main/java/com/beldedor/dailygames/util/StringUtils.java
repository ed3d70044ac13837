/*
 * String helpers for case-insensitive suffix checks and UTF-8 URL encoding.
 */
package com.beldedor.dailygames.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {
    /**
     * 看str是否以suffix结尾
     */
    public static boolean endsWithIgnoreCaseSafe(String str, String suffix) {
        boolean result = false;
        try {
            if(suffix==null && str ==null) {
                result = true;
            } else {
                result =endsWithIgnoreCase(str, suffix);
            }
        } catch (Throwable throwable) {
            // a null on only one side counts as no match
        }

        return result;
    }

    /**
     * 看str是否以suffix结尾
     */
    public static boolean endsWithIgnoreCase(String str, String suffix) {
        int strLength = str.length();
        int suffixLength = suffix.length();
        // The suffix is compared starting at strLength − suffixLength: "Photo.PNG" with ".png"
        // starts at 9 − 4 = 5 and matches. A longer suffix gives a negative offset, so
        // regionMatches returns false without throwing.
        return str.regionMatches(true, strLength - suffixLength, suffix, 0, suffixLength);
    }

    public static String urlEncode(String str){
        // Null or empty input returns an empty string.
        if(TextUtils.isEmpty(str)) {
            return "";
        } else {
            try {
                return URLEncoder.encode(str, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return str;
            }
        }
    }


}
