package com.calsario.channel;

import android.util.Log;

/**
 * android.util.Log for the channel statistics, silent unless StatConfig.debugEnabled is set.
 */
class ChannelLog {

    public static void verbose(String tag, String msg) {
        if (StatConfig.debugEnabled) {
            Log.v(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (StatConfig.debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (StatConfig.debugEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (StatConfig.debugEnabled) {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (StatConfig.debugEnabled) {
            Log.e(tag, msg);
        }
    }

    /**
     * Logs the throwable with its stack trace at warning level.
     */
    public static void warnThrowable(String tag, Throwable t) {
        if (StatConfig.debugEnabled) {
            Log.w(tag, t);
        }
    }
}
