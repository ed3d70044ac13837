/*
 * Shows a randomly chosen splash image, asks a background service to fetch all games after 300 ms,
 * and then waits. When CacheManager's preferences report a change to either cached-game key, it
 * logs the switch, opens HomeActivity and finishes. The listener is registered in onCreate and
 * removed in onDestroy, so the handoff can only fire while this activity exists.
 */
package com.beldedor.dailygames.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.beldedor.dailygames.analytics.AnalyticsReporter;
import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.util.AppUtils;
import com.casual.gameday.R;

import java.util.HashMap;
import java.util.Random;

public class SplashActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CacheManager.registerListener(this);

        Random random = new Random();

        // picks one of the splash drawables s1 or s2
        final int rand = random.nextInt(2) + 1;
        ImageView splashImage = (ImageView) findViewById(R.id.d7);
        splashImage.setImageResource(getResources().getIdentifier("s" + rand, "drawable", getPackageName()));

        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.startHolaService(SplashActivity.this, "ACTION_GET_ALL_GAME_API");
            }
        }, 300);

    }

    @Override
    protected void onStart() {
        super.onStart();


        HashMap<String, String> data = new HashMap<>();

        // An empty source marks the splash as the entry point in the activity-switch event.
        data.put("__from_activity", "");
        data.put("__to_activity", SplashActivity.class.getSimpleName());
        AnalyticsReporter.trackEvent("_GD_ACTIVITY", data);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.a3;
    }

    @Override
    protected void initViews() {

    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to either key means cached game data was written, which is the signal to leave
        // the splash.
        if (key.equals("KEY_GAME_CACHED_TOTAL_DATA") ||
                key.equals("KEY_GAME_CACHED_TOTAL_DATA_TIME")) {
            AnalyticsReporter.trackActivitySwitch(HomeActivity.class.getName());
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        CacheManager.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
