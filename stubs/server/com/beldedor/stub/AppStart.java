package com.beldedor.stub;

import android.app.Activity;
import android.widget.ImageView;

import com.casual.gameday.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: runs the app from its launcher activity against the stand-in server, under
 * Robolectric as the host, and prints what each screen shows. Run it with
 * mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start();
        try {
            server.useAsProxy();
            Host host = new Host();
            Activity splash = host.launch();
            show(splash);
            ImageView image = splash.findViewById(R.id.d7);
            System.out.println("  [splash image " + (image.getDrawable() != null ? "shown" : "missing") + "]");
            host.runUntil(() -> host.top() != splash, 20000);
            // the lists load on worker threads about a second after they are shown
            host.runUntil(() -> false, 3000);
            show(host.top());
        } finally {
            server.stop();
        }
    }

    private static void show(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        for (String text : Host.texts(activity)) {
            System.out.println("  " + text);
        }
    }
}
