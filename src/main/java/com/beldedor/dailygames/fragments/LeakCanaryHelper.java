/*
 * Holds one process-wide LeakCanary RefWatcher and hands it to activities and fragments. install
 * creates it at most once, using double-checked locking on the class. The getters return null
 * until install has run, unless they are called with autoInstall true, which installs it through
 * the activity's application.
 */
package com.beldedor.dailygames.fragments;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

public class LeakCanaryHelper {

    private static RefWatcher sRefWatcher;

    public static RefWatcher getRefWatcher() {
        return sRefWatcher;
    }

    public static RefWatcher getRefWatcher(Fragment fragment) {
        return getRefWatcher(fragment, false);
    }

    public static RefWatcher getRefWatcher(Fragment fragment, boolean autoInstall) {
        Activity activity = fragment.getActivity();
        return getRefWatcher(activity, autoInstall);
    }

    public static RefWatcher getRefWatcher(Activity activity) {
        return getRefWatcher(activity, false);
    }

    public static RefWatcher getRefWatcher(Activity activity, boolean autoInstall) {
        // Without autoInstall, a missing watcher is returned as null and is not created.
        if (sRefWatcher == null && autoInstall) {
            return install(activity.getApplication());
        }
        return sRefWatcher;
    }

    public static RefWatcher install(Application application) {
        if (sRefWatcher == null) {
            synchronized (LeakCanaryHelper.class) {
                if (sRefWatcher == null) {
                    sRefWatcher = LeakCanary.install(application);
                }
            }
        }
        return sRefWatcher;
    }
}
