/*
 * Handles background fetch requests that arrive as intent actions, one at a time on the
 * IntentService worker thread, and stores the results through CacheManager. Each action string
 * maps to one or two blocking fetches. The daily-game fetch also sets a repeating wake-up alarm
 * that sends this service the notification action. That action refreshes the daily game, then on
 * the main thread shows the widget and a status-bar notification when the app is in the background
 * and the game's pop date is today. Failed fetches expire or mark the matching cache entry instead
 * of throwing.
 */
package com.beldedor.dailygames.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.beldedor.dailygames.analytics.AnalyticsReporter;
import com.beldedor.dailygames.app.AppContext;
import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.dtd.banner.BannerListResult;
import com.beldedor.dailygames.dtd.game.AllGamesResult;
import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.dtd.game.GameListResult;
import com.beldedor.dailygames.entity.Category;
import com.beldedor.dailygames.network.http.HttpClient;
import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.dailygames.util.NotificationTask;
import com.beldedor.apkcache.DownloadManager;
import com.common.log.Logger;
import com.casual.gameday.R;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HolaApiService extends IntentService {

    private static final String TAG = HolaApiService.class.getSimpleName();
    boolean running = false;

    public HolaApiService() {
        super("com.holaverse.holagames.service.HolaApiService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent that is null carries no action and is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        Logger.info(TAG, action);
        // An empty or unknown action falls through the switch and does nothing.
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "ACTION_GET_FEATURED_TAB":
                    fetchCategories();
                    fetchFeaturedTabs();
                    break;
                case "ACTION_GET_ALL_GAME_API":
                    fetchGameConfig();
                    fetchAllGames();
                    break;
                case "ACTION_SEND_MESSAGE_TO_DAILY":
                    Logger.debug("================================");
                    Logger.debug("  ACTION_SEND_MESSAGE_TO_DAILY  ");
                    Logger.debug("================================");
                    // The config refresh runs first, so the sync below reads the freshly saved
                    // daily game.
                    fetchGameConfig();
                    syncNotification();
                    break;
                case "ACTION_GET_BANNER_API":
                    fetchBanners();
                    break;
            }
        }
    }

    /**
     * The UI work is posted to the main looper because the widget and notification are touched
     * there; the worker thread returns at once without waiting for it.
     */
    private void syncNotification(){

        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean isWidgetExpanded = AppContext.getWidget().isShowing();
                // An expanded widget is dismissed even when nothing new will be shown.
                if(isWidgetExpanded){
                    AppContext.getWidget().dismiss();
                }
                if (AppUtils.isAppInBackground(AppContext.getInstance())) {
                    GameData game = CacheManager.getDailyGameData();
                    // A cached game whose pop_date is not today's date string, such as one saved
                    // yesterday, shows nothing.
                    if (game != null && game.pop_date.equals(AppUtils.getTodayDate())) {
                        AppContext.getWidget().setData(game.key, game.name, game.notify, game.pkg);
                        AppContext.getWidget().show();
                        //Notify bar
                        NotificationTask task = new NotificationTask(AppContext.getInstance(), game);
                        task.execute();
                    }
                }

            }
        });

    }

    /**
     * Saves the response's "games" field, then reads it back as parsed GameData. The alarm is
     * rescheduled only when pop_hour differs from the stored push time. For example, stored 9 and
     * fetched 20 gives a daily RTC_WAKEUP alarm at getTimeAtHour(20), and 20 is then stored, so
     * later fetches with hour 20 leave the alarm alone. Request code 0 with FLAG_UPDATE_CURRENT
     * reuses the same PendingIntent, so the new repeating alarm replaces the old one.
     */
    private void fetchGameConfig() {
        AnalyticsReporter.trackApiError("_GD_CFG_DLD", "http://api.example/api/game/daily", null, null);
        String response = HttpClient.request("http://api.example/api/game/daily", new HashMap<String, Object>());
        try {
            JSONObject jobj = new JSONObject(response);
            // optInt returns 0 when statusCode is missing, so a missing code expires the daily
            // data just as any non-200 code does.
            if (jobj.optInt("statusCode") == 200) {
                String json = jobj.optString("games");
                CacheManager.saveDailyGameData(json);
                GameData dailyGameData = CacheManager.getDailyGameData();

                if (dailyGameData != null) {
                    if(dailyGameData.pop_hour != CacheManager.getDailyPushTime()) {
                        AlarmManager alarmMgr = (AlarmManager) AppContext.getInstance().getSystemService(Context.ALARM_SERVICE);
                        Intent alarmIntent = new Intent(getApplicationContext(), HolaApiService.class);
                        alarmIntent.setAction("ACTION_SEND_MESSAGE_TO_DAILY");
                        PendingIntent alarmPendingIntent = PendingIntent.getService(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, AppUtils.getTimeAtHour(dailyGameData.pop_hour), AlarmManager.INTERVAL_DAY, alarmPendingIntent);
                        CacheManager.setDailyPushTime(dailyGameData.pop_hour);
                    }
                    // The daily game's package download starts every time valid data is returned,
                    // whether or not the alarm changed.
                    DownloadManager.getInstance().startDownload(dailyGameData.pkg, dailyGameData.resUrl, dailyGameData.md5, dailyGameData.size);
                }

            } else {
                CacheManager.expireDailyGameData();
            }
        } catch (Exception ex) {
            Logger.debug("JSONException:"+response);
            ex.printStackTrace();
            CacheManager.expireDailyGameData();
        }
    }

    /**
     * Each failure path expires the cached categories: an empty response, a "success" flag that is
     * false or missing (optBoolean defaults to false), or unparsable JSON. On success, the server
     * list gets a locally built "all" category and is saved as JSON again.
     */
    private void fetchCategories() {

        boolean isFailure = false;
        final String url = "http://api.example/api/game/cates";
        AnalyticsReporter.trackApiError("_GD_CFG_DLD", url, null, null);
        String response = HttpClient.get(url, new HashMap<String, Object>());
        if (TextUtils.isEmpty(response)) {
            isFailure = true;
        } else {
            try {
                JSONObject responseObject = new JSONObject(response);
                isFailure = !responseObject.optBoolean("success");
                if (!isFailure) {
                    Gson gson = new Gson();
                    AllGamesResult result = gson.fromJson(response, AllGamesResult.class);
                    // Index 0 puts the synthetic entry ahead of every server category.
                    result.cates.add(0, createAllCategory());
                    CacheManager.saveCategoryData(new Gson().toJson(result.cates));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                isFailure = true;
            }

        }
        if (isFailure) {
            CacheManager.expireCategories();
        }
    }

    /**
     * Builds the "all" entry from fixed local values: a string resource for the name, CODE_ALL for
     * the code, Integer.MAX_VALUE for the id and a fixed colour.
     */
    private Category createAllCategory() {
        Category allGameCategory = new Category();
        allGameCategory.name = getString(R.string.hd);
        allGameCategory.code = Category.CODE_ALL;
        allGameCategory.id = Integer.MAX_VALUE;
        allGameCategory.color = "#FEAC20";
        return allGameCategory;
    }

    /**
     * Follows the same failure rules as fetchCategories, but on success stores the raw response
     * string unchanged and leaves the parsing to the store.
     */
    private void fetchFeaturedTabs() {
        boolean isFailure = false;
        final String url = "http://api.example/api/feature/tab";
        AnalyticsReporter.trackApiError("_GD_CFG_DLD", url, null, null);
        String response = HttpClient.get(url, new HashMap<String, Object>());
        if (TextUtils.isEmpty(response)) {
            isFailure = true;
        } else {
            try {
                JSONObject responseObject = new JSONObject(response);
                isFailure = !responseObject.optBoolean("success");
                if (!isFailure) {
                    CacheManager.getStore().saveFeaturedTab(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                isFailure = true;
            }

        }
        if (isFailure) {
            CacheManager.getStore().markFeaturedTabFailed();
        }
    }

    private void fetchBanners() {
        final String url = "http://api.example/api/banner/list";
        BannerListResult bannerListResult = HttpClient.getObject(url,
                new HashMap<String, Object>(), BannerListResult.class);

        if (bannerListResult != null && bannerListResult.success) {
        }
    }

    /**
     * Any exception marks the total-data time instead of saving. This includes a null result from
     * getObject, which fails at result.games.
     */
    private void fetchAllGames() {
        try {
            final String url = "http://api.example/api/game/all";
            AnalyticsReporter.trackApiError("_GD_CFG_DLD", url, null, null);
            GameListResult result = HttpClient.getObject(url, new HashMap<String, Object>(), GameListResult.class);
            //Cache game list data
            CacheManager.saveGameTotalData(new Gson().toJson(result.games));
            // Cached categories are expired right after the full game list is saved.
            CacheManager.expireCategories();
        } catch (Exception e) {
            CacheManager.markGameTotalTime();
        }
    }


}
