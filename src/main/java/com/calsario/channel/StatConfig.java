/*
 * Package-wide settings: the debug logging switch, the external storage root path and a fixed
 * weight table.
 */
package com.calsario.channel;

import android.os.Environment;

public class StatConfig {

    public static boolean debugEnabled = false;

    final static String storagePath = Environment.getExternalStorageDirectory() + "";

    final static int[] levelWeights = new int[]{
            99, 1, 9, 7, 4};
}
