package com.beldedor.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldedor.apkcache.ApkRecordCache;
import com.beldedor.apkcache.DownloadManager;
import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.util.AppUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Android system around the app under Robolectric: it points the app's host
 * (http://api.example) at the stand-in server, creates the services and activities the app
 * starts, runs the main looper alongside the app's own worker threads, and reads what a screen
 * shows.
 */
public class Host {

    /** Activities this host created and has not destroyed, oldest first. */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Class names of every activity and service started, in order. */
    public final List<String> started = new ArrayList<>();
    public final Application app = RuntimeEnvironment.getApplication();

    /**
     * A new process for this test's app: Robolectric keeps the app's static caches from earlier
     * tests, so the ones a real start begins without are made anew.
     */
    public Host() {
        ReflectionHelpers.setStaticField(CacheManager.class, "store", null);
        CacheManager.init(app, AppUtils.getCacheKey());
        ReflectionHelpers.setStaticField(ApkRecordCache.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
    }

    /** Starts the launcher activity as the system does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /**
     * Runs the main looper (advancing its clock with real time) and creates what the app starts,
     * until the condition holds or the time is up. Returns the condition's last value.
     */
    public boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
            }
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                start(next);
            }
            closeFinished();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return done.getAsBoolean();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return done.getAsBoolean();
            }
        }
    }

    /** The newest live activity, or null. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Creates an activity for the intent; the one before it goes to the background. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            started.add(cls.getSimpleName());
            for (ActivityController<? extends Activity> c : activities) {
                if (c.get().getClass() == cls && info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                    c.newIntent(intent);
                    return c.get();
                }
            }
            if (!activities.isEmpty()) {
                activities.get(activities.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            activities.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the service the intent names and hands it the intent. */
    @SuppressWarnings("unchecked")
    public void startService(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
            started.add(cls.getSimpleName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
            } else {
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void closeFinished() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (c.get().isFinishing()) {
                activities.remove(i);
                c.pause().stop().destroy();
                if (i == activities.size() && i > 0) {
                    activities.get(i - 1).start().resume();
                }
            }
        }
    }

    /** The visible texts of a screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
