/*
 * Application subclass that performs process-wide startup and exposes itself as a static
 * singleton. attachBaseContext runs first, installing SdkBootstrap and MultiDex; onCreate then
 * stores the instance, initializes the cache, starts the game service, creates the floating
 * notifier and sets up analytics. The static instance is null until onCreate runs, so getInstance
 * and anything built on it, like AnalyticsReporter, must not be used earlier.
 */
package com.beldedor.dailygames.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import com.appsflyer.f;
import com.beldedor.dailygames.analytics.AnalyticsReporter;
import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.ext.SystemUtils;
import com.beldedor.dailygames.ui.BaseActivity;
import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.dailygames.widget.FloatNotifier;
import com.talletra.stats.ChannelStats;
import com.common.log.Logger;

import ly.avid.core.SdkBootstrap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppContext extends Application {

    private static AppContext instance;

    static FloatNotifier widget;

    private List<WeakReference<BaseActivity>> activityRefs = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so calls below that reach AppContext.getInstance(), such as
        // initCommonParams, see a non-null instance.
        AppContext.instance = this;

        String key = AppUtils.getCacheKey();
        CacheManager.init(getApplicationContext(), key);

        Intent intent = new Intent("com.beldedor.game.service.start");
        // Restricting the intent to this package keeps the start action from resolving to another
        // app's service.
        intent.setPackage(getPackageName());
        this.startService(intent);
        widget = new FloatNotifier(getApplicationContext());

        //init channel stats
        ChannelStats.init(getApplicationContext(), "YOUR_APP_ID", "YOUR_APP_KEY");
        // Runs after ChannelStats.init so the channel read for the common "__sta_token" field
        // happens after initialization.
        AnalyticsReporter.initCommonParams();

        f.a().a(this, "YOUR_APPSFLYER_DEV_KEY");
        String androidId = SystemUtils.getAndroidId(getApplicationContext());
        f.a().a(androidId);
    }

    public static FloatNotifier getWidget() {
        return widget;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // A failure here is logged and swallowed so MultiDex.install below still runs.
        try {
            SdkBootstrap.install(base);
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.logWithTag("marsgame.AppContext", "init error");
        }

        MultiDex.install(this);
    }

    public static AppContext getInstance() {
        return instance;
    }

}
