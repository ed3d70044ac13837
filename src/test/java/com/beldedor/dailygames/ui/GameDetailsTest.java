/*
 * Reaches a game's details screen in three ways: from Home's lists, from the daily game's banner
 * and notification, or by starting GameDetailsActivity with only a key. It then checks the
 * screen's texts, images and buttons. today rewinds the stub's day until a chosen game is the
 * daily one. gameView searches the window's view tree for a shown view whose tag leads to that
 * game's GameData. details waits for the top activity to be the details screen for a given key and
 * key_from, with its fz view shown. Runner and YouTube intents are taken from the application's
 * shadow, so they are checked without being run.
 */
package com.beldedor.dailygames.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.service.HolaApiService;
import com.beldedor.dailygames.widget.WebImageView;
import com.beldedor.gamerunner.ui.GameRunnerBaseActivity;
import com.beldedor.stub.Host;
import com.beldedor.stub.StubServer;
import com.casual.gameday.R;
import com.google.gson.JsonObject;
import com.google.android.youtube.player.YouTubeIntents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.function.Predicate;

/** A game's details screen, its video button, and the Play buttons that start the game runner. */
@RunWith(RobolectricTestRunner.class)
public class GameDetailsTest {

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

    /** Makes the server's game of the day the given one (a day before today serves as today). */
    private void today(String key) {
        LocalDate day = LocalDate.now();
        // Each pass moves the stub one more day back, and the loop ends only once the key comes
        // up, so the key must be one the stub's days rotate through. For example, if block-drop is
        // the game two days back, the stub ends set to the day before yesterday.
        while (!key.equals(server.dailyKey())) {
            day = day.minusDays(1);
            server.setToday(day);
        }
    }

    /** The YouTube app, as the system would have it installed. */
    private void installYouTube() {
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(host.app.getPackageManager()).installPackage(youtube);
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = youtube.packageName;
        player.activityInfo.name = "Player";
        // Registered for a play-video intent built with an empty id, so the package manager
        // resolves such an intent to the YouTube package. Without this step, the video buttons are
        // expected to stay hidden.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                YouTubeIntents.createPlayVideoIntentWithOptions(host.app, "", false, false), player);
    }

    private HomeActivity home() {
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 20000));
        return (HomeActivity) host.top();
    }

    private static String keyOf(Object tag) {
        if (tag instanceof View) {
            // A view whose tag is another view is followed to that view's tag; anything that is
            // not GameData gives null.
            return keyOf(((View) tag).getTag());
        }
        return tag instanceof GameData ? ((GameData) tag).key : null;
    }

    private static View find(View view, Predicate<View> match) {
        // Searches depth-first, a parent before its children; the first match in child order wins.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for the shown view with this id that is bound to the game (its tag, or its tag's); a
     * list row has no id.
     */
    private View gameView(Activity activity, int id, String key) {
        // isShown leaves out views that are hidden themselves or under a hidden parent. List rows
        // match with View.NO_ID because they have no id.
        Predicate<View> match = v -> v.getId() == id && key.equals(keyOf(v.getTag())) && v.isShown();
        View root = activity.getWindow().getDecorView();
        assertTrue(host.runUntil(() -> find(root, match) != null, 10000));
        // Searched again after the wait, because runUntil only reports whether the match appeared.
        return find(root, match);
    }

    /** Waits for the details screen opened for the game from the given place to bind the game. */
    private GameDetailsActivity details(String key, String from) {
        // Objects.equals lets a null from match a screen started with no key_from extra, as
        // openDetails starts it.
        assertTrue(host.runUntil(() -> host.top() instanceof GameDetailsActivity
                && key.equals(host.top().getIntent().getStringExtra("key_game_key"))
                && Objects.equals(from, host.top().getIntent().getStringExtra("key_from")), 5000));
        Activity details = host.top();
        // fz being shown signals that the game was bound; the name in fq must then equal the
        // stub's name for the key.
        assertTrue(host.runUntil(() -> details.findViewById(R.id.fz).isShown(), 5000));
        assertEquals(name(key), ((TextView) details.findViewById(R.id.fq)).getText().toString());
        return (GameDetailsActivity) details;
    }

    private String name(String key) {
        return server.game(key).get("name").getAsString();
    }

    private Activity openDetails(String key) {
        host.start(new Intent(host.app, GameDetailsActivity.class).putExtra("key_game_key", key));
        return host.top();
    }

    /** The video the app asked the YouTube app to play. */
    private void assertVideo(String id) {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("vnd.youtube:" + id), intent.getData());
        assertEquals("com.google.android.youtube", intent.getPackage());
        assertTrue(intent.getBooleanExtra("force_fullscreen", false));
        assertTrue(intent.getBooleanExtra("finish_on_ended", false));
    }

    /** The game runner the app asked for, not run (that is the runner's own job). */
    private void assertRunnerFor(String key) {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(GameRunnerBaseActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(key, ((GameData) intent.getSerializableExtra("key_game_data")).key);
    }

    @Test
    public void listRowOpensDetailsOfItsGameWithPlayAndBack() {
        today("block-drop");
        HomeActivity home = home();
        // The same home object is used afterward, so this intent is expected to switch the
        // existing Home to fragment type 2 rather than start another Home.
        host.start(new Intent(host.app, HomeActivity.class).putExtra("extra.FRAGMENT_TYPE", 2));
        gameView(home, View.NO_ID, "sky-runner").performClick();
        // A row in that list opens details with key_from 7.
        GameDetailsActivity details = details("sky-runner", "7");
        // The rating text, the reviewer texts and the three fy children all come from the stub's
        // data for sky-runner.
        assertEquals("3.5", ((TextView) details.findViewById(R.id.ft)).getText().toString());
        assertTrue(Host.texts(details).containsAll(Arrays.asList("Sam", "Fast and tricky.")));
        assertEquals(3, ((ViewGroup) details.findViewById(R.id.fy)).getChildCount());
        JsonObject game = server.game("sky-runner");
        assertEquals(game.get("icon").getAsString(), ((WebImageView) details.findViewById(R.id.fo)).getUrl());
        assertEquals(game.get("bgImg").getAsString(), ((WebImageView) details.findViewById(R.id.gk)).getUrl());
        assertEquals(View.VISIBLE, details.findViewById(R.id.g0).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.hh).getVisibility());

        // fz starts the runner; hi then closes details, so the same Home is on top again.
        details.findViewById(R.id.fz).performClick();
        assertRunnerFor("sky-runner");
        details.findViewById(R.id.hi).performClick();
        assertTrue(host.runUntil(() -> host.top() == home, 5000));
    }

    @Test
    public void bannerAndNotificationOfTodaysGameOpenItsDetails() {
        home();
        String key = server.dailyKey();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                host.app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // The service action is started directly, with the process set to background, in place of
        // an alarm firing.
        host.startService(new Intent(host.app, HolaApiService.class).setAction("ACTION_SEND_MESSAGE_TO_DAILY"));

        ShadowWindowManagerImpl windows = Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE));
        // The banner is whichever window view holds fe; tapping fe opens details with key_from 99.
        assertTrue(host.runUntil(() -> windows.getViews().stream().anyMatch(v -> v.findViewById(R.id.fe) != null), 5000));
        windows.getViews().stream().<View>map(v -> v.findViewById(R.id.fe)).filter(Objects::nonNull)
                .findFirst().get().performClick();
        details(key, "99");

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.runUntil(() -> shadowOf(manager).getNotification(10) != null, 5000));
        // Applying the notification's RemoteViews gives views whose h8 tap opens details again,
        // this time with key_from 130.
        View note = shadowOf(manager).getNotification(10).contentView.apply(host.app, new FrameLayout(host.app));
        note.findViewById(R.id.h8).performClick();
        details(key, "130");
    }

    @Test
    public void todayButtonCardActionAndRowPlayButtonStartTheirGame() {
        HomeActivity home = home();
        // d5 is waited for, since it may not be shown yet when Home first reaches the top.
        assertTrue(host.runUntil(() -> home.findViewById(R.id.d5).isShown(), 5000));
        home.findViewById(R.id.d5).performClick();
        // d5 starts the runner for the daily game directly, with no details screen in between.
        assertRunnerFor(server.dailyKey());
        gameView(home, R.id.g1, "gem-swap").performClick();
        assertRunnerFor("gem-swap");
        host.start(new Intent(host.app, HomeActivity.class).putExtra("extra.FRAGMENT_TYPE", 2));
        // The g1 view bound to gem-swap and the h5 view bound to sky-runner each start the runner
        // for their own game.
        gameView(home, R.id.h5, "sky-runner").performClick();
        assertRunnerFor("sky-runner");
    }

    @Test
    public void aSecondTapOnACardWithinHalfASecondIsDropped() {
        View card = gameView(home(), R.id.f2, "gem-swap");
        card.performClick();
        // A second tap made at once starts nothing: only the first start is queued.
        card.performClick();
        assertEquals("gem-swap", shadowOf(host.app).getNextStartedActivity().getStringExtra("key_game_key"));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // The false condition only lets 600 ms pass, longer than the half-second window; its
        // result is ignored.
        host.runUntil(() -> false, 600);
        card.performClick();
        // The third tap comes after that window and opens details with key_from 16.
        details("gem-swap", "16");
    }

    @Test
    public void aKeyMissingFromTheListGetsNoPlayButton() {
        home();
        Activity details = openDetails("no-such-game");
        // A second passes so any late binding has time to happen, and fz, whose tap starts the
        // runner, still stays gone.
        host.runUntil(() -> false, 1000);
        assertEquals(View.GONE, details.findViewById(R.id.fz).getVisibility());
    }

    @Test
    public void videoButtonsOfTodaysCardAndOfDetailsPlayTheirGamesVideo() {
        today("block-drop");
        installYouTube();
        HomeActivity home = home();
        assertTrue(host.runUntil(() -> home.findViewById(R.id.fm).isShown(), 5000));
        home.findViewById(R.id.fm).performClick();
        // Each video button asks the YouTube app to play its own game's id, full screen and
        // finishing when the video ends.
        assertVideo("bd0Stub0001");
        openDetails("gem-swap");
        // Details opened by openDetails carry no key_from, hence null.
        details("gem-swap", null).findViewById(R.id.fm).performClick();
        assertVideo("gs0Stub0002");
    }

    @Test
    public void noVideoButtonWithoutTheYouTubeAppOrWithoutAVideo() {
        today("sky-runner");
        home();
        openDetails("gem-swap");
        // gem-swap's button stays gone before the YouTube app is installed; after installing it,
        // sky-runner's button is still gone.
        assertEquals(View.GONE, details("gem-swap", null).findViewById(R.id.fm).getVisibility());
        installYouTube();
        openDetails("sky-runner");
        assertEquals(View.GONE, details("sky-runner", null).findViewById(R.id.fm).getVisibility());
    }
}
