/*
 * Starts the app from its launcher activity against a stub server that setUp starts and makes the
 * app's proxy, and that tearDown stops. startToHome is the shared path: the first activity must be
 * the splash screen with a drawable in its d7 image, Home must reach the top within 20 seconds,
 * and HolaApiService must have been started. The three tests run that path with the stub stopped,
 * serving normally, or failing. They then check what Home shows and what the game cache ends up
 * holding.
 */
package com.beldedor.dailygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.ui.HomeActivity;
import com.beldedor.dailygames.ui.SplashActivity;
import com.beldedor.stub.Host;
import com.beldedor.stub.StubServer;
import com.casual.gameday.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start from its launcher activity, with and without its server. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private StubServer server;
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.useAsProxy();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity startToHome() {
        Activity splash = host.launch();
        assertTrue(splash instanceof SplashActivity);
        assertNotNull(((ImageView) splash.findViewById(R.id.d7)).getDrawable());
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 20000));
        assertTrue(host.started.contains("HolaApiService"));
        return host.top();
    }

    @Test
    public void withNoServerTheFailedFetchStillOpensHome() {
        server.stop();
        startToHome();
        // A count of one means the splash screen finished rather than staying under Home.
        assertEquals(1, host.activities.size());
        assertTrue(CacheManager.getGameTotalData().isEmpty());
    }

    @Test
    public void homeShowsTodaysGameFromTheServer() {
        Activity home = startToHome();
        String name = server.game(server.dailyKey()).get("name").getAsString();
        assertTrue(host.runUntil(() -> Host.texts(home).contains(name), 10000));
        // Six is the number of games in the stub's catalogue, so every game it serves was cached.
        assertEquals(6, CacheManager.getGameTotalData().size());
        assertEquals(1, host.activities.size());
    }

    @Test
    public void featuredRetriesAfterAFailedFetch() {
        server.setFailing(true);
        Activity home = startToHome();
        View failView = home.findViewById(R.id.fa);
        assertTrue(host.runUntil(() -> failView.getVisibility() == View.VISIBLE, 5000));
        server.setFailing(false);
        failView.findViewById(R.id.ho).performClick();
        // A successful retry shows as a featured tab in the store, and the fa view is hidden
        // again.
        assertTrue(host.runUntil(() -> CacheManager.getStore().getFeaturedTab() != null, 10000));
        assertEquals(View.GONE, failView.getVisibility());
    }
}
