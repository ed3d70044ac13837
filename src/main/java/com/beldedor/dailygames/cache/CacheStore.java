/*
 * Wraps one private SharedPreferences file that holds JSON strings for featured tabs, the full
 * game list, recent games, categories and daily games. Most save methods also store the current
 * time under a matching time key in the same apply() call. Each reader parses the stored string
 * with Gson into a new list on every call, so callers can change the returned list without
 * touching the cache. A missing or empty string makes Gson return null, which becomes an empty
 * list. addRecentGame reads the recent list, edits it and writes it back whole. getDailyGameData
 * walks back through date keys until it finds a day with data.
 */
package com.beldedor.dailygames.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.entity.Category;
import com.beldedor.dailygames.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheStore {

    private SharedPreferences preferences;

    /**
     * The file name is the fixed prefix, with appId.hashCode() appended for every appId except the
     * one literal, so each other app id gets its own file; a null appId throws
     * NullPointerException.
     */
    CacheStore(Context context, String appId) {
        String pre = "HOLAPLAY_CLIENT_CONFIG";
        if(!appId.equals("com.casual.gameday")) {
            pre += appId.hashCode();
        }
        preferences = context.getSharedPreferences(pre, Context.MODE_PRIVATE);
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        synchronized (this) {
            if(listener != null) {
                preferences.registerOnSharedPreferenceChangeListener(listener);
            }
        }
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /****************************  Tab Data ******************************/

    public void saveFeaturedTab(String tabs) {
        preferences.edit()
                .putString("KEY_FEATURED_TAB_DATA", tabs)
                .putLong("KEY_FEATURED_GET_TAB_TIME", System.currentTimeMillis())
                .apply();
    }

    public String getFeaturedTab() {
        return preferences.getString("KEY_FEATURED_TAB_DATA", null);
    }

    /**
     * Written under its own key, so a failure does not change the time returned by
     * getFeaturedTabTime.
     */
    public void markFeaturedTabFailed() {
        preferences.edit().putLong("KEY_FEATURED_TAB_FAILED", System.currentTimeMillis()).apply();
    }

    public Long getFeaturedTabTime() {
        // Returns 0 when tabs were never saved.
        return preferences.getLong("KEY_FEATURED_GET_TAB_TIME", 0L);
    }


    /**************************** Game Data *******************************/

    public void saveGameTotalData(String gameTotalData) {
        preferences.edit().putString("KEY_GAME_CACHED_TOTAL_DATA", gameTotalData)
                .putLong("KEY_GAME_CACHED_TOTAL_DATA_TIME", System.currentTimeMillis())
                .apply();
    }

    public List<GameData> getGameTotalData() {
        List<GameData> result = new Gson().fromJson(preferences.getString("KEY_GAME_CACHED_TOTAL_DATA", ""), new TypeToken<List<GameData>>() {}.getType());

        if(result == null) {
            result = new ArrayList<>();
        }
        return result;
    }

    public List<GameData> getRecentGames() {
        List<GameData> result = new Gson().fromJson(preferences.getString("KEY_RECENT_GAME_CACHED_TOTAL_DATA", ""), new TypeToken<List<GameData>>() {}.getType());

        if(result == null) {
            result = new ArrayList<>();
        }
        return result;
    }

    public void addRecentGame(GameData game) {
        // Works on a freshly parsed copy, so changes only take effect through the write at the
        // end.
        List<GameData> localGame = getRecentGames();
        boolean hasGame = false;
        for (GameData g : localGame) {
            if(g.key.equals(game.key)) {
                // Removing while iterating is only allowed because the loop breaks at once;
                // continuing the foreach would throw ConcurrentModificationException.
                localGame.remove(g);
                // A game already in the list moves to the front, and a new game is appended at the
                // end: [A,B,C] plus B gives [B,A,C], then plus D gives [B,A,C,D].
                localGame.add(0, g);
                hasGame = true;
                break;
            }
        }
        if(!hasGame) {
            localGame.add(game);
        }
        // The whole list is re-serialized and replaces the old value.
        preferences.edit().putString("KEY_RECENT_GAME_CACHED_TOTAL_DATA", new Gson().toJson(localGame)).apply();
    }

    public List<GameData> queryGames(@Nullable final int tabId, @Nullable final String tag, int filterType) {
        List<GameData> result = new Gson().fromJson(preferences.getString("KEY_GAME_CACHED_TOTAL_DATA", ""), new TypeToken<List<GameData>>() {}.getType());

        // An empty cache returns an empty list whatever the filter.
        if(result == null) {
            result = new ArrayList<>();
        } else {
            List<GameData> tmp = new ArrayList<>();
            // 0 filters by tab id, anything else by tag
            if(filterType == 0){
                for (GameData data:result) {
                    // Games whose tabs or tags list is null never match.
                    if(data.tabs!=null && data.tabs.contains(tabId)){
                        tmp.add(data);
                    }
                }
            }else {
                for (GameData data:result) {
                    if(data.tags!=null && data.tags.contains(tag)){
                        tmp.add(data);
                    }
                }
            }

            result = tmp;
        }
        return result;
    }


   /**************************** Category Data *******************************/


    public void saveCategoryData(String categoryData) {
        preferences.edit().putString("KEY_CATEGORY_DATA", categoryData)
                .putLong("KEY_CATEGORY_DATA_TIME", System.currentTimeMillis())
                .apply();
    }

    public List<Category> getCategories() {
        List<Category> result = new Gson().fromJson(preferences.getString("KEY_CATEGORY_DATA", ""), new TypeToken<List<Category>>() {}.getType());

        if(result == null) {
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Stamps the current time without touching the category JSON.
     */
    public void markCategoryTime() {
        preferences.edit().putLong("KEY_CATEGORY_DATA_TIME", System.currentTimeMillis()).apply();
    }

    /************************ daily game data ************************/

    public void saveDailyGameData(String dailyGameData) {
        preferences.edit().putString("KEY_DAILY_GAME_CACHED_TOTAL_DATA", dailyGameData)
                .putLong("KEY_DAILY_GAME_CACHED_TOTAL_DATA_TIME", System.currentTimeMillis())
                .apply();
    }

    public void markDailyGameTime() {
        preferences.edit().putLong("KEY_DAILY_GAME_CACHED_TOTAL_DATA_TIME", System.currentTimeMillis()).apply();
    }

    /**
     * 计算依赖服务器的时间
     */
    public GameData getDailyGameData() throws JSONException {
        String dayGamesJson = "";
        String dailyGameData = preferences.getString("KEY_DAILY_GAME_CACHED_TOTAL_DATA", "");

        if (TextUtils.isEmpty(dailyGameData)) {
            return null;
        }
        //找到服务器返回计算的第一个时间
        int i = 0;
        // Key for today (i = 0). If today and yesterday are missing but the day before has data,
        // the loop below stops with i = 2.
        dayGamesJson = new JSONObject(dailyGameData).optString(AppUtils.getDateDaysAgo(i));


        // Tries at most 301 dates, i = 0 through 300; after that the search gives up.
        while (TextUtils.isEmpty(dayGamesJson)&&i<300) {
            i++;
            dayGamesJson = new JSONObject(dailyGameData).optString(AppUtils.getDateDaysAgo(i));
        }
        // If no key matched, this is empty, Gson yields null, and the method returns null, as it
        // does for an empty list.
        dayGamesJson = new JSONObject(dailyGameData).optString(AppUtils.getDateDaysAgo(i));
        List<GameData> result = new Gson().fromJson(dayGamesJson, new TypeToken<List<GameData>>() {
        }.getType());
        return result == null || result.isEmpty() ? null : result.get(0);
    }


}
