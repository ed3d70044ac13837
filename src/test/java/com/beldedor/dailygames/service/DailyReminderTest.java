/*
 * Launching the app runs a catalogue fetch that arms a repeating RTC_WAKEUP alarm for the daily
 * game's pop_hour. The tests take that alarm from Robolectric's AlarmManager shadow and play the
 * system's part themselves. setInBackground sets the process importance the app reads, fire
 * delivers the alarm's saved service intent and idles the main looper, and banner looks through
 * the window manager's views for one holding fh. In the background, a firing is expected to add a
 * banner and post notification 10 with the game's name, notify text and image. In the foreground,
 * or when the stub's day differs from the device's, no banner appears. Each test starts its own
 * stub and stops it afterward.
 */
package com.beldedor.dailygames.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldedor.dailygames.app.AppContext;
import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.ui.GameDetailsActivity;
import com.beldedor.dailygames.ui.HomeActivity;
import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.stub.Host;
import com.beldedor.stub.StubServer;
import com.casual.gameday.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The daily alarm armed by the catalogue fetch, and the banner and notification it brings. */
@RunWith(RobolectricTestRunner.class)
public class DailyReminderTest {

    private StubServer server;
    private final Host host = new Host();
    private JsonObject daily;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.useAsProxy();
        // Read once before launch; later calls to setToday change what the stub serves but not
        // this object.
        daily = server.game(server.dailyKey());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the app from its launcher to Home and returns the alarm its catalogue fetch armed. */
    private ScheduledAlarm startApp() {
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 20000));
        // peekNextScheduledAlarm leaves the alarm scheduled; null here means the fetch armed none.
        ScheduledAlarm alarm = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertNotNull(alarm);
        return alarm;
    }

    /** The system's part: the process importance that the app reads. */
    private void setInBackground(boolean background) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(host.app.getPackageName(), Process.myPid(), null);
        info.importance = background ? RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                : RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The process list is replaced by this single entry, so no other process entry is left for
        // the app to see.
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    /** The system's part: the alarm goes off and its service intent is delivered. */
    private void fire(ScheduledAlarm alarm) {
        // The saved intent is the one wrapped in the alarm's PendingIntent. Idling the main looper
        // then runs any work posted to the main thread, so the checks that follow see its result.
        host.startService(shadowOf(alarm.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The floating banner in the app's windows, or null. */
    private View banner() {
        WindowManager wm = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.id.fh) != null) {
                return v;
            }
        }
        return null;
    }

    private Notification notification() {
        // Null until the app has posted a notification under id 10.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View waitForNotificationView() {
        assertTrue(host.runUntil(() -> notification() != null, 10000));
        // contentView is a RemoteViews; apply inflates it into ordinary views, so its texts can be
        // read and its click targets tapped.
        View views = notification().contentView.apply(host.app, new FrameLayout(host.app));
        assertEquals(daily.get("name").getAsString(), text(views, R.id.h_));
        assertEquals(daily.get("notify").getAsString(), text(views, R.id.ha));
        return views;
    }

    /** The width of the notification's image: 360 for the game's background, else the app icon's. */
    private static int imageWidth(View views) {
        // Fails with a ClassCastException unless the hc view holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) views.findViewById(R.id.hc)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void alarmShowsTodaysGameAsBannerAndNotification() {
        ScheduledAlarm alarm = startApp();
        int hour = daily.get("pop_hour").getAsInt();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The expected trigger is today at pop_hour:00 in the device's zone. With pop_hour 9, that
        // is today's 09:00 local time in epoch milliseconds, even when that hour has already
        // passed.
        assertEquals(LocalDate.now().atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals("ACTION_SEND_MESSAGE_TO_DAILY", shadowOf(alarm.operation).getSavedIntent().getAction());
        String zip = "/res/" + daily.get("key").getAsString() + ".zip";
        // The fetch is also expected to ask the stub for the daily game's zip under /res/, which
        // the stub records in paths.
        assertTrue(host.runUntil(() -> server.paths().contains(zip), 10000));

        setInBackground(true);
        fire(alarm);
        View banner = banner();
        assertNotNull(banner);
        assertTrue(AppContext.getWidget().isShowing());
        assertEquals(daily.get("name").getAsString(), text(banner, R.id.fh));
        assertEquals(daily.get("notify").getAsString(), text(banner, R.id.fi));
        // The banner window is placed with a y offset equal to the dj dimension in pixels.
        assertEquals(host.app.getResources().getDimensionPixelSize(R.dimen.dj),
                ((WindowManager.LayoutParams) banner.getLayoutParams()).y);

        View views = waitForNotificationView();
        assertEquals(Notification.DEFAULT_ALL, notification().defaults);
        assertEquals(360, imageWidth(views));

        // Tapping fe opens details with key_from 99, removes the banner window and leaves the
        // widget not showing.
        banner.findViewById(R.id.fe).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof GameDetailsActivity, 10000));
        Intent details = host.top().getIntent();
        assertEquals(daily.get("key").getAsString(), details.getStringExtra("key_game_key"));
        assertEquals("99", details.getStringExtra("key_from"));
        assertNull(banner());
        assertFalse(AppContext.getWidget().isShowing());

        views.findViewById(R.id.h8).performClick();
        // The wait checks for key_from 130 because a details screen from the banner, with 99, is
        // already on top.
        assertTrue(host.runUntil(() -> "130".equals(host.top().getIntent().getStringExtra("key_from")), 10000));
        assertEquals(daily.get("key").getAsString(), host.top().getIntent().getStringExtra("key_game_key"));
    }

    @Test
    public void noBannerInTheForegroundOrForAnotherDay() {
        ScheduledAlarm alarm = startApp();
        setInBackground(true);
        fire(alarm);
        View banner = banner();
        // fg closes the banner without opening anything.
        banner.findViewById(R.id.fg).performClick();
        assertNull(banner());
        assertFalse(AppContext.getWidget().isShowing());

        // Closing the banner does not hold back the next firing, which adds it again. A firing
        // while the process is in the foreground adds none.
        fire(alarm);
        assertNotNull(banner());
        setInBackground(false);
        fire(alarm);
        assertNull(banner());

        setInBackground(true);
        // With the stub's day one behind the device's, the firing is expected to add no banner,
        // because the daily game now belongs to another day.
        server.setToday(LocalDate.now().minusDays(1));
        fire(alarm);
        assertNull(banner());
    }

    @Test
    public void anUnreachableImageLeavesTheNotificationWithoutIt() throws Exception {
        // Every game's bgImg is pointed at a path the stub does not serve, and the stub restarts
        // on the edited copy. It must be made the proxy again before the launch.
        JsonObject catalogue = JsonParser.parseString(Files.readString(Paths.get("stubs/server/catalogue.json"))).getAsJsonObject();
        for (JsonElement game : catalogue.getAsJsonArray("games")) {
            game.getAsJsonObject().addProperty("bgImg", StubServer.BASE + "img/gone.png");
        }
        Path file = Files.createTempFile("catalogue", ".json");
        Files.writeString(file, catalogue.toString());
        server.stop();
        server = StubServer.start(file);
        server.useAsProxy();
        ScheduledAlarm alarm = startApp();
        setInBackground(true);
        fire(alarm);
        View views = waitForNotificationView();
        assertTrue(server.paths().contains("/img/gone.png"));
        // The missing image is requested, and the firing still ends in a notification and a
        // banner, only with another image.
        assertNotEquals(360, imageWidth(views));
        assertNotNull(banner());
    }

    @Test
    public void noGameForTodayShowsNoBanner() {
        ScheduledAlarm alarm = startApp();
        setInBackground(true);
        // The server's day is ahead of the device's, so the cached dates hold no game up to today.
        server.setToday(LocalDate.now().plusDays(1));
        fire(alarm);
        assertNull(CacheManager.getDailyGameData());
        assertNull(banner());
        // A date whose list is empty holds no game either.
        CacheManager.saveDailyGameData("{\"" + AppUtils.getTodayDate() + "\":[]}");
        assertNull(CacheManager.getDailyGameData());
    }
}
