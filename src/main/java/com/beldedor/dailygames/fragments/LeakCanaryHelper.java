package com.beldedor.dailygames.fragments;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;

import com.c.a.a_2;
import com.c.a.b_2;

public class LeakCanaryHelper {

    private static b_2 sRefWatcher;

    public static b_2 getRefWatcher() {
        return sRefWatcher;
    }

    public static b_2 getRefWatcher(Fragment fragment) {
        return getRefWatcher(fragment, false);
    }

    public static b_2 getRefWatcher(Fragment fragment, boolean autoInstall) {
        Activity activity = fragment.getActivity();
        return getRefWatcher(activity, autoInstall);
    }

    public static b_2 getRefWatcher(Activity activity) {
        return getRefWatcher(activity, false);
    }

    /**
     * An instance is created here only when autoInstall is true and none exists yet; otherwise the
     * current one (possibly null) is returned.
     */
    public static b_2 getRefWatcher(Activity activity, boolean autoInstall) {
        if (sRefWatcher == null && autoInstall) {
            return install(activity.getApplication());
        }
        return sRefWatcher;
    }

    /**
     * Double-checked locking: the watcher is created at most once, from the given Application.
     */
    public static b_2 install(Application application) {
        if (sRefWatcher == null) {
            synchronized (LeakCanaryHelper.class) {
                if (sRefWatcher == null) {
                    sRefWatcher = a_2.a(application);
                }
            }
        }
        return sRefWatcher;
    }
}
