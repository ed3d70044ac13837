/*
 * Typed accessors for a handful of app preference keys, all stored in the SharedPreferences
 * provided by CacheManager, so CacheManager.init must have run first. Getters supply defaults for
 * absent keys, and setters write with apply, which commits asynchronously.
 */
package com.beldedor.dailygames.app;

import android.content.SharedPreferences;

import com.beldedor.dailygames.cache.CacheManager;

public class AppPreferences {

    public static SharedPreferences getPreferences() {
        return CacheManager.getPreferences();
    }

    public static boolean isFirstStart() {
        // Defaults to true, so a fresh install with no stored key counts as a first start.
        return getPreferences().getBoolean("KEY_IS_FIRST_START_APP", true);
    }

    public static long getGameCachedTime(String id) {
        // The id is appended directly to the key, e.g. id "42" reads "KEY_GAME_CACHED_TIME42";
        // absent entries give 0.
        return getPreferences().getLong("KEY_GAME_CACHED_TIME" + id, 0);
    }

    public static long getCategoryCachedTime() {
        return getPreferences().getLong("KEY_CATEGORY_DATA_TIME", 0);
    }

    public static String getFiveStarShowTime() {
        return getPreferences().getString("key_five_star_show_time", "0");
    }

    public static void setFiveStarShowTime(String showTime) {
        getPreferences().edit().putString("key_five_star_show_time", showTime).apply();
    }

    public static int getLastVersionCode() {
        return getPreferences().getInt("key_last_version_code", 0);
    }

    public static void setLastVersionCode(int versionCode) {
        getPreferences().edit().putInt("key_last_version_code", versionCode).apply();
    }
}
