/*
 * Drives Home from the launcher against a stub server as a user would. It covers the Featured tab
 * and its pages, the drawer's rows and categories, the Recent list, paging and pull-to-refresh,
 * retries after failed fetches, the first-start tip and the back key. startHome waits for Home on
 * top with three tabs and keeps home and drawer for the helpers, and waitFor allows 15 seconds.
 * Robolectric draws no frames, so drawerSettles steps the drawer by calling computeScroll until it
 * is open or shut. names binds every adapter position into a fresh view holder, so it reads a
 * list's whole contents rather than only the rows on screen. page, topic and listings search the
 * pager's children.
 */
package com.beldedor.dailygames.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.dialog.ExitConfirmDialog;
import com.beldedor.dailygames.dialog.FeedbackChoiceDialog;
import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.recyclerview.ListState.LoadStatus;
import com.beldedor.dailygames.recyclerview.ListStateUpdater;
import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.dailygames.widget.DailyRecommendView;
import com.beldedor.dailygames.widget.GameAllGridView;
import com.beldedor.gamerunner.ui.GameRunnerBaseActivity;
import com.beldedor.stub.Host;
import com.beldedor.stub.StubServer;
import com.casual.gameday.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Home's tabs, drawer, lists and back key, used as a user uses them, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private StubServer server;
    private final Host host = new Host();
    private HomeActivity home;
    private DrawerLayout drawer;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.useAsProxy();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void featuredShowsTodaysCardAndTopicListsAndPlaysToday() {
        startHome();
        TabLayout tabs = home.findViewById(R.id.d4);
        // Tab titles come from the stub's catalogue.
        assertEquals("Brain Teasers", tabs.getTabAt(1).getText());
        GameData daily = CacheManager.getDailyGameData();
        assertEquals(server.dailyKey(), daily.key);
        TextView todayName = page(DailyRecommendView.class).findViewById(R.id.fq);
        // The today card's fq name is filled in after the page exists, so it is waited for.
        waitFor(() -> todayName.getText().toString().equals(daily.name));
        View brain = topic("Games that make you think");
        View quick = topic("Done in a minute");
        // Topic pages are found by their fd intro text, and their lists are compared in order, as
        // the stub lists them.
        waitFor(() -> names(brain).equals(asList("Block Drop", "Gem Swap", "Penalty Kick")));
        waitFor(() -> names(quick).equals(asList("Gem Swap", "Sky Runner", "Brick Breaker", "Hoop Shot")));
        // The brain topic's fb view has the same color that the app bar d2 takes below when tab 1
        // is selected.
        assertEquals(0xFF673AB7, ((ColorDrawable) brain.findViewById(R.id.fb).getBackground()).getColor());
        assertEquals(View.VISIBLE, brain.findViewById(R.id.fc).getVisibility());
        assertEquals(View.GONE, quick.findViewById(R.id.fc).getVisibility());

        // d5 starts the runner for the daily game, with its GameData as an extra.
        home.findViewById(R.id.d5).performClick();
        Intent play = shadowOf(host.app).getNextStartedActivity();
        assertEquals(GameRunnerBaseActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(daily.key, ((GameData) play.getSerializableExtra("key_game_data")).key);

        ((ViewPager) home.findViewById(R.id.fj)).setCurrentItem(1, false);
        // The pager switches to tab 1 with false, so no page animation runs, which Robolectric
        // would not run anyway. On that tab the action button hides.
        assertEquals(View.GONE, home.actionButton.getVisibility());
        assertEquals(0xFF673AB7, ((ColorDrawable) home.findViewById(R.id.d2).getBackground()).getColor());
    }

    @Test
    public void drawerCategoryOpensAllGamesOnItsPage() {
        startHome();
        // Position 3 of the expanded list is Arcade: row 0 is the Categories header, followed by
        // All, Puzzle, Arcade and Sports.
        List<String> rows = openCategory(3);
        assertEquals(asList("Categories", "All", "Puzzle", "Arcade", "Sports"), rows);
        assertEquals(2, home.getCurrentType());
        TabLayout tabs = home.findViewById(R.id.d4);
        waitFor(() -> tabs.getTabCount() == 4 && tabs.getSelectedTabPosition() == 2);
        // Tab 2 is Arcade, one below its drawer position, because the drawer's header row takes
        // position 0.
        assertEquals("Arcade", tabs.getTabAt(2).getText());
        ViewGroup pager = home.findViewById(R.id.fj);
        List<String> arcade = asList("Gem Swap", "Sky Runner", "Brick Breaker");
        // containsAll checks each category page's games without fixing the order in which the
        // pager holds its pages.
        waitFor(() -> listings(pager).containsAll(asList(asList("Block Drop", "Gem Swap"), arcade,
                asList("Penalty Kick", "Hoop Shot"))));

        // The arcade page's index among the listings is also its index among the pager's children,
        // since listings reads them in order.
        ViewGroup page = (ViewGroup) pager.getChildAt(listings(pager).indexOf(arcade));
        ((ViewGroup) page.findViewById(R.id.f_)).getChildAt(0).performClick();
        Intent details = shadowOf(host.app).getNextStartedActivity();
        assertEquals(GameDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("gem-swap", details.getStringExtra("key_game_key"));
        // A row on a category page opens details of its game with key_from 8.
        assertEquals("8", details.getStringExtra("key_from"));
        home.onBackPressed();
        // Back returns Home to type 0 instead of finishing it.
        assertEquals(0, home.getCurrentType());
        assertFalse(home.isFinishing());
    }

    @Test
    public void recentListsPlayedGamesInStoredOrderOrShowsEmpty() {
        startHome();
        AppBarLayout bar = home.findViewById(R.id.d2);
        // The app bar is collapsed first, so that opening Recent can be seen expanding it again,
        // with its top back at 0.
        bar.setExpanded(false, false);
        waitFor(() -> bar.getTop() < 0);
        openDrawerAndClick(R.id.go);
        waitFor(() -> bar.getTop() == 0);
        assertEquals(1, home.getCurrentType());
        assertEquals(View.GONE, home.findViewById(R.id.d4).getVisibility());
        View empty = home.findViewById(R.id.ib);
        // On an empty Recent list the ic view shows and names finds no games.
        waitFor(() -> empty.findViewById(R.id.ic).getVisibility() == View.VISIBLE);
        assertTrue(names(empty).isEmpty());

        List<GameData> games = CacheManager.getGameTotalData();
        // Index 2 is added twice; the expected list below is 2, 0, 1, so the repeated game shows
        // once and comes first.
        for (int i : new int[] {0, 1, 2, 2}) {
            CacheManager.addRecentGame(games.get(i));
        }
        // Switching to Featured and back makes the Recent page show the new additions.
        openDrawerAndClick(R.id.gl);
        assertEquals(0, home.getCurrentType());
        openDrawerAndClick(R.id.go);
        View recent = home.findViewById(R.id.ib);
        waitFor(() -> names(recent).equals(asList(games.get(2).name, games.get(0).name, games.get(1).name)));
        assertEquals(View.GONE, recent.findViewById(R.id.ic).getVisibility());
    }

    @Test
    public void drawerOpensClosesAndRoutesItsOtherRows() {
        startHome();
        assertEquals("V1.0.2", ((TextView) home.findViewById(R.id.h1)).getText().toString());
        home.findViewById(R.id.d8).performClick();
        drawerSettles(true);
        // d9 hides while the drawer is open, and da closes the drawer.
        assertEquals(View.GONE, home.findViewById(R.id.d9).getVisibility());
        home.findViewById(R.id.da).performClick();
        drawerSettles(false);

        home.findViewById(R.id.d8).performClick();
        drawerSettles(true);
        home.findViewById(R.id.gs).performClick();
        // The gs row starts a chooser around a SENDTO mailto intent, and the drawer closes
        // afterward.
        Intent mail = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        drawerSettles(false);
        openDrawerAndClick(R.id.gv);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FeedbackChoiceDialog);
        home.findViewById(R.id.d8).performClick();
        drawerSettles(true);
        home.findViewById(R.id.gy).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ExitConfirmDialog);
        // The exit dialog shows over the drawer, which stays open behind it.
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void listLoadsFiveMoreAtATimeAndRefreshesOnAPullAtTheTop() {
        startHome();
        openCategory(1);
        GameAllGridView list = (GameAllGridView) page(GameAllGridView.class);
        RecyclerView rv = list.findViewById(R.id.f_);
        // The first page holds five games, and the list is idle (NORMAL).
        waitFor(() -> names(list).size() == 5 && ListStateUpdater.getState(rv) == LoadStatus.NORMAL);
        rv.scrollBy(0, 5000);
        // Scrolling to the end starts loading. The adapter then counts 6 items while names still
        // finds 5 named rows, so one item carries no name view. The list is also disabled while
        // the load runs.
        assertEquals(LoadStatus.LOADING, ListStateUpdater.getState(rv));
        assertEquals(6, rv.getAdapter().getItemCount());
        assertFalse(list.isEnabled());
        waitFor(() -> ListStateUpdater.getState(rv) == LoadStatus.NORMAL);
        // The next page adds one game, six in all. Scrolling again finds nothing more and sets
        // END, with no extra item.
        assertEquals(6, names(list).size());
        rv.scrollBy(0, 5000);
        assertEquals(LoadStatus.END, ListStateUpdater.getState(rv));
        assertEquals(6, rv.getAdapter().getItemCount());

        rv.scrollBy(0, -5000);
        // Back at the top the list is enabled again, so a pull can begin.
        assertTrue(list.isEnabled());
        long t = SystemClock.uptimeMillis();
        // A drag from y 20 down to 400 in 40-pixel steps over 450 ms, followed by a lift, is
        // enough to start the refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(list.isRefreshing());
        // The spinner calls its listener when its settle animation ends; Robolectric draws no frames.
        list.onRefresh();
        waitFor(() -> !list.isRefreshing());
        // The refresh goes back to the first page of five.
        assertEquals(5, names(list).size());
    }

    @Test
    public void todayAndTopicPagesRetryAfterTheServerHadNoGames() throws Exception {
        server.stop();
        JsonObject bare = JsonParser.parseString(Files.readString(Paths.get("stubs/server/catalogue.json")))
                .getAsJsonObject();
        // The stub's catalogue keeps its tabs but has an empty games list. The today card and the
        // topic list then both show their fa failure views, and the action button hides.
        bare.add("games", new JsonArray());
        Path file = Files.createTempFile("catalogue", ".json");
        Files.writeString(file, bare.toString());
        server = StubServer.start(file);
        server.useAsProxy();
        startHome();
        View today = page(DailyRecommendView.class);
        View topic = topic("Games that make you think");
        View todayFail = today.findViewById(R.id.fa);
        View topicFail = topic.findViewById(R.id.fa);
        waitFor(() -> todayFail.getVisibility() == View.VISIBLE && topicFail.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.actionButton.getVisibility());

        // Only requests made after this count are examined, so the earlier fetches cannot satisfy
        // the wait.
        int asked = server.paths().size();
        topicFail.findViewById(R.id.ho).performClick();
        // The fa view hides as soon as retry is tapped, /api/game/all is asked for again, and the
        // view shows once more because the games are still empty.
        assertEquals(View.GONE, topicFail.getVisibility());
        waitFor(() -> server.paths().subList(asked, server.paths().size()).contains("/api/game/all")
                && topicFail.getVisibility() == View.VISIBLE);

        server.stop();
        server = StubServer.start();
        server.useAsProxy();
        String name = server.game(server.dailyKey()).get("name").getAsString();
        // After the stub restarts with its full catalogue, one retry on the today card also
        // refills the topic with three games and hides both failure views.
        todayFail.findViewById(R.id.ho).performClick();
        TextView todayName = today.findViewById(R.id.fq);
        waitFor(() -> todayName.getText().toString().equals(name) && names(topic).size() == 3);
        assertEquals(View.GONE, todayFail.getVisibility());
        assertEquals(View.GONE, topicFail.getVisibility());
    }

    @Test
    public void firstStartTipShowsOnceAndGoesOnATouch() {
        startHome();
        View tip = home.findViewById(R.id.d6);
        assertEquals(View.VISIBLE, tip.getVisibility());
        long t = SystemClock.uptimeMillis();
        tip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, tip.getVisibility());

        // After Home finishes and the app is launched again in the same run, the tip stays gone,
        // so its first showing is remembered.
        home.finish();
        waitFor(() -> host.activities.isEmpty());
        startHome();
        assertEquals(View.GONE, home.findViewById(R.id.d6).getVisibility());
    }

    @Test
    public void backClosesTheDrawerThenExitsOnASecondPressWithinTwoSeconds() {
        startHome();
        home.findViewById(R.id.d8).performClick();
        drawerSettles(true);
        // The first back only closes the open drawer.
        home.onBackPressed();
        drawerSettles(false);
        assertFalse(home.isFinishing());

        home.onBackPressed();
        // The next back shows the hl text instead of finishing. Once backPressCount falls back to
        // 0, the following press counts as a first press again, and only a second press right
        // after it finishes Home.
        waitFor(() -> Host.texts(home).contains(home.getString(R.string.hl)));
        assertFalse(home.isFinishing());
        waitFor(() -> home.backPressCount == 0);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    private void startHome() {
        host.launch();
        waitFor(() -> host.top() instanceof HomeActivity);
        home = (HomeActivity) host.top();
        drawer = home.findViewById(R.id.d0);
        TabLayout tabs = home.findViewById(R.id.d4);
        // Three is the stub catalogue's featured tab count; waiting for it means the featured data
        // has been applied.
        waitFor(() -> tabs.getTabCount() == 3);
    }

    private void waitFor(BooleanSupplier done) {
        assertTrue(host.runUntil(done, 15000));
    }

    /** Runs the drawer's frames (a frame calls computeScroll) until it has settled open or shut. */
    private void drawerSettles(boolean open) {
        waitFor(() -> {
            // Each computeScroll call advances the drawer's slide by one step, in place of a drawn
            // frame.
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.LEFT) == open;
        });
    }

    private void openDrawerAndClick(int row) {
        home.findViewById(R.id.d8).performClick();
        drawerSettles(true);
        home.findViewById(row).performClick();
        drawerSettles(false);
    }

    /** Taps "Categories", then the category row at the position; returns the rows shown. */
    private List<String> openCategory(int position) {
        ExpandableListView list = home.findViewById(R.id.gr);
        home.findViewById(R.id.d8).performClick();
        drawerSettles(true);
        // Group 0 has four children once the categories have loaded: All, Puzzle, Arcade and
        // Sports.
        waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 4);
        // Clicking the group row expands it, giving five rows: the group row and its four
        // children.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> list.getChildCount() == 5);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The group row's label is in f1, and each child's label is in ez.
            rows.add(((TextView) list.getChildAt(i).findViewById(i == 0 ? R.id.f1 : R.id.ez)).getText().toString());
        }
        // Clicking a child selects that category and closes the drawer.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        drawerSettles(false);
        return rows;
    }

    private View page(Class<?> type) {
        ViewGroup pager = home.findViewById(R.id.fj);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private View topic(String intro) {
        ViewGroup pager = home.findViewById(R.id.fj);
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView text = pager.getChildAt(i).findViewById(R.id.fd);
            if (text != null && intro.equals(text.getText().toString())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + intro);
    }

    private static List<List<String>> listings(ViewGroup pager) {
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            out.add(names(pager.getChildAt(i)));
        }
        return out;
    }

    /** The game names a list holds, each row bound by the list's own adapter. */
    private static List<String> names(View page) {
        RecyclerView rv = page.findViewById(R.id.f_);
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter adapter = rv == null ? null : rv.getAdapter();
        if (adapter == null) {
            return out;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView name = row.itemView.findViewById(R.id.g4);
            name = name != null ? name : row.itemView.findViewById(R.id.h2);
            // A holder with neither g4 nor h2 is skipped, so only named rows count.
            if (name != null) {
                out.add(name.getText().toString());
            }
        }
        return out;
    }

    @Test
    public void drawerCategoryRowsFollowTheSelectionAndTheReloadedCategories() {
        startHome();
        openCategory(3);
        ExpandableListView list = home.findViewById(R.id.gr);
        home.findViewById(R.id.d8).performClick();
        drawerSettles(true);
        // Collapsing and expanding the group again rebuilds its rows.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> list.getChildCount() == 5);
        int on = home.getResources().getColor(R.color.o);
        List<Boolean> lit = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            lit.add(((TextView) list.getChildAt(i).findViewById(R.id.ez)).getCurrentTextColor() == on);
        }
        // Only the third child, Arcade, chosen earlier, has its ez text in color o.
        assertEquals(asList(false, false, true, false), lit);

        // Saving only the first three cached categories is expected to rebuild the open drawer to
        // four rows, with Arcade still at row 3.
        CacheManager.saveCategoryData(new Gson().toJson(CacheManager.getCategories().subList(0, 3)));
        waitFor(() -> list.getChildCount() == 4);
        assertEquals("Arcade", ((TextView) list.getChildAt(3).findViewById(R.id.ez)).getText().toString());
    }

    @Test
    public void featuredDropsThePagesOfTabsTheServerNoLongerSends() throws Exception {
        startHome();
        ViewPager pager = home.findViewById(R.id.fj);
        waitFor(() -> pager.getChildCount() == 3);
        server.stop();
        JsonObject one = JsonParser.parseString(Files.readString(Paths.get("stubs/server/catalogue.json")))
                .getAsJsonObject();
        JsonArray tabs = new JsonArray();
        // The stub restarts with only the catalogue's first tab, and the featured action is
        // started directly so the app fetches again.
        tabs.add(one.getAsJsonArray("tabs").get(0));
        one.add("tabs", tabs);
        Path file = Files.createTempFile("catalogue", ".json");
        Files.writeString(file, one.toString());
        server = StubServer.start(file);
        server.useAsProxy();
        AppUtils.startHolaService(home, "ACTION_GET_FEATURED_TAB");
        waitFor(() -> ((TabLayout) home.findViewById(R.id.d4)).getTabCount() == 1);
        // Pages of tabs the stub no longer sends are removed, leaving only the today page.
        assertEquals(1, pager.getChildCount());
        assertTrue(pager.getChildAt(0) instanceof DailyRecommendView);
    }

    @Test
    public void aClosedHomeTakesNoLaterFeaturedTabNews() {
        startHome();
        // The featured fragment is kept so it can be checked after its Home is gone.
        android.app.Fragment featured = home.getCurrentFragment();
        home.finish();
        waitFor(() -> host.activities.isEmpty());
        CacheManager.getPreferences().edit().remove("KEY_FEATURED_TAB_DATA").commit();
        // Dropping the stored featured tab and marking the fetch failed after Home has closed must
        // leave the fragment detached, with no activity, rather than failing.
        CacheManager.getStore().markFeaturedTabFailed();
        waitFor(() -> featured.getActivity() == null);
    }
}
