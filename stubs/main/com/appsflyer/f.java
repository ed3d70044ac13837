// Stand-in for the attribution SDK (its obfuscated entry class com.appsflyer.f), which is not
// available here: it keeps one instance and only logs what the app hands it.
package com.appsflyer;

import android.app.Application;
import android.util.Log;

public class f {

    private static final String TAG = "AttributionStandIn";

    private static final f INSTANCE = new f();

    /**
     * The single instance.
     */
    public static f a() {
        return INSTANCE;
    }

    /**
     * Starts tracking for the application; here it only logs.
     */
    public void a(Application application, String devKey) {
        Log.i(TAG, "start tracking " + application.getPackageName() + " with dev key " + devKey);
    }

    /**
     * Sets the device id; here it only logs.
     */
    public void a(String androidId) {
        Log.i(TAG, "device id " + androidId);
    }
}
