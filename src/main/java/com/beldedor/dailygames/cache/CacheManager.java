/*
 * Static facade over one shared CacheStore, so every screen reads and writes the same preferences
 * file. init must run before any other method, because each other method dereferences the store
 * field and would throw NullPointerException while it is still null. Most methods delegate
 * straight to CacheStore. A few read or write single preference keys directly, and one of these
 * stamps the same time key that saveGameTotalData writes. getDailyGameData catches the
 * JSONException the store can throw and returns null instead.
 */
package com.beldedor.dailygames.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.entity.Category;

import java.util.List;

import org.json.JSONException;

public class CacheManager {

    static final String TAG = CacheManager.class.getSimpleName();

    /**
     * Set once by init and then shared by all static methods.
     */
    private static CacheStore store;

    public static void init(Context context, String appId) {
        // Double-checked locking, so concurrent first calls create only one store; any later call,
        // even with a different appId, is ignored and the first appId's file stays in use.
        if (store == null) {
            synchronized (CacheManager.class) {
                if (store == null) {
                    store = new CacheStore(context, appId);
                }
            }
        }
    }

    @Deprecated
    public static SharedPreferences getPreferences() {
        return store.getPreferences();
    }

    public static CacheStore getStore() {
        return store;
    }

    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        store.registerListener(listener);
    }

    public static void saveGameTotalData(String gameTotalData) {
        store.saveGameTotalData(gameTotalData);
    }

    public static List<GameData> getGameTotalData() {
        return store.getGameTotalData();
    }

    /**
     * filterType 0 filters by tabId; any other value filters by tag.
     */
    public static List<GameData> queryGames(@Nullable final int tabId, @Nullable final String tag, int filterType){
        return store.queryGames(tabId, tag, filterType);
    }

    public static void addRecentGame(GameData game) {
        store.addRecentGame(game);
    }

    public static List<GameData> getRecentGames() {
        return store.getRecentGames();
    }

    public static void saveCategoryData(String categoryData) {
        store.saveCategoryData(categoryData);
    }

    public static List<Category> getCategories() {
        return store.getCategories();
    }

    /**
     * Only rewrites the category timestamp to the current time; the cached category JSON is left
     * in place.
     */
    public static void expireCategories() {
        store.markCategoryTime();
    }

    public static void saveDailyGameData(String dailyGameData){
        store.saveDailyGameData(dailyGameData);
    }

    public static void expireDailyGameData() {
        store.markDailyGameTime();
    }

    public static GameData getDailyGameData() {
        GameData data = null;
        try {
            data = store.getDailyGameData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Uses the same key that CacheStore.saveGameTotalData stamps, so it refreshes that time
     * without rewriting the data.
     */
    public static void markGameTotalTime() {
        store.getPreferences().edit().putLong("KEY_GAME_CACHED_TOTAL_DATA_TIME", System.currentTimeMillis()).apply();
    }

    public static int getDailyPushTime() {
        // Returns -1 when no push time has been stored yet.
        return store.getPreferences().getInt("KEY_PREVIEW_DAILY_NOTIFICATION_PUSH_TIME", -1);
    }

    public static void setDailyPushTime(int id) {
        store.getPreferences().edit().putInt("KEY_PREVIEW_DAILY_NOTIFICATION_PUSH_TIME", id).apply();
    }

    public static void setCanShowPlayDemo(boolean show) {
        store.getPreferences().edit().putBoolean("KEY_IS_CAN_SHOW_PLAY_DEMO", show).apply();
    }

    public static boolean canShowPlayDemo() {
        return store.getPreferences().getBoolean("KEY_IS_CAN_SHOW_PLAY_DEMO", false);
    }

    public static boolean isFirstStart() {
        // Stays true until markFirstStartDone writes false.
        return store.getPreferences().getBoolean("KEY_IS_FIRST_START_APP", true);
    }

    public static void markFirstStartDone() {
        store.getPreferences().edit().putBoolean("KEY_IS_FIRST_START_APP", false).apply();
    }

}
