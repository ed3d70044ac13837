package com.common.log;

import android.util.Log;

public class Logger {

    private static final String TAG = "GameDay";

    /**
     * Verbose message under the default tag.
     */
    public static void log(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    /**
     * Debug message under the default tag.
     */
    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Info message under the default tag.
     */
    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /**
     * Error message under the default tag.
     */
    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /**
     * Same as {@link #log(String, String)}.
     */
    public static void logWithTag(String tag, String msg) {
        log(tag, msg);
    }
}
