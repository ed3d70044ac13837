/*
 * Checks, under Robolectric, the rules behind Home's game lists against one cache of 17 games
 * built before each test. It covers which games a tab number or category code returns from
 * CacheManager.queryGames, how grid views page through results five at a time, and when a stored
 * time counts as expired. It also checks that a loaded page only shows once the main thread runs,
 * and that an empty ListView is sized to zero height. The list tests wait on ListStateUpdater's
 * state through the shared Host, then scroll far past the end to ask for each further page.
 */
package com.beldedor.dailygames.widget;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.dtd.featured.FeaturedCategory;
import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.recyclerview.ListState.LoadStatus;
import com.beldedor.dailygames.recyclerview.ListStateUpdater;
import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.dailygames.util.ListHeights;
import com.beldedor.stub.Host;
import com.casual.gameday.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules Home's lists rest on: which games a tab or category holds, paging, expiry. */
@RunWith(RobolectricTestRunner.class)
public class GameListRulesTest {

    /**
     * Shared by the list tests to wait on a condition under a limit; every runUntil result is
     * asserted true, so a timeout fails the test.
     */
    private final Host host = new Host();

    /** A fresh cache holding 11 games tagged A on tab 7, 5 tagged B, and one with no tags on tab 8. */
    @Before
    public void setUp() {
        JsonArray games = new JsonArray();
        for (int i = 0; i < 17; i++) {
            JsonObject g = new JsonObject();
            g.addProperty("key", "g" + i);
            g.addProperty("name", "Game " + i);
            g.addProperty("horizontal", "0");
            g.addProperty("processBack", "1");
            JsonArray tags = new JsonArray();
            // Games g0 to g10 get tag A and g11 to g16 tag B, though g16 never receives its tags
            // array.
            tags.add(i < 11 ? "A" : "B");
            JsonArray tabs = new JsonArray();
            tabs.add(i < 11 ? 7 : 8);
            // Only g16 is left without tags.
            if (i < 16) {
                g.add("tags", tags);
            }
            // Tabs go only to g0 to g10 and to g16, so g11 to g15 belong to category B alone and
            // g16 to tab 8 alone.
            if (i < 11 || i == 16) {
                g.add("tabs", tabs);
            }
            games.add(g);
        }
        // The whole list is stored as one JSON string, and every query in these tests reads from
        // it.
        CacheManager.saveGameTotalData(games.toString());
    }

    @Test
    public void tabsAndCategoriesHoldTheGamesThatNameThem() {
        // A tab query (code null, last argument 0) gives g0 to g10 in order; a category query (tab
        // 0, last argument 1) gives the games tagged with the code.
        assertEquals(keys(0, 11), keys(CacheManager.queryGames(7, null, 0)));
        assertEquals(asList("g16"), keys(CacheManager.queryGames(8, null, 0)));
        assertEquals(keys(0, 11), keys(CacheManager.queryGames(0, "A", 1)));
        assertEquals(keys(11, 16), keys(CacheManager.queryGames(0, "B", 1)));
        // An unknown code yields an empty list, not null.
        assertTrue(CacheManager.queryGames(0, "C", 1).isEmpty());
        // Deleting the stored JSON leaves nothing to query, so even tab 7 comes back empty.
        CacheManager.getPreferences().edit().remove("KEY_GAME_CACHED_TOTAL_DATA").commit();
        assertTrue(CacheManager.queryGames(7, null, 0).isEmpty());
    }

    @Test
    public void listsGrowFiveAtATimeUpToTheirLastFullOrPartPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Category A's 11 games give counts 5, 10, then 11 from a part page, after which the state
        // is END.
        assertEquals(asList(5, 10, 11, LoadStatus.END), pageThrough(activity, "A"));
        // B's five games fill exactly one page, and the state goes straight to END with no second
        // page.
        assertEquals(asList(5, LoadStatus.END), pageThrough(activity, "B"));
        // C matches nothing: zero items, and the state stays NORMAL rather than END.
        assertEquals(asList(0, LoadStatus.NORMAL), pageThrough(activity, "C"));
        // An empty category is no network fault while the cache holds games.
        assertEquals(View.GONE, activity.findViewById(R.id.fa).getVisibility());
    }

    @Test
    public void cachedDataExpiresWhenTheCalendarDayChanges() {
        // Midnight at the start of today, in the default time zone.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long start = midnight.getTimeInMillis();
        // With a second argument of 0, both today's midnight and the current time are fresh, while
        // one millisecond before midnight belongs to yesterday and is expired.
        assertFalse(AppUtils.isExpired(start, 0));
        assertTrue(AppUtils.isExpired(start - 1, 0));
        assertFalse(AppUtils.isExpired(System.currentTimeMillis(), 0));
        // A second argument of 1 marks even today's midnight as expired.
        assertTrue(AppUtils.isExpired(start, 1));
    }

    /** Shows a category's list as the All Games pager does; scrolls to its end while it loads more. */
    private List<Object> pageThrough(Activity activity, String code) {
        GameGridView grid = (GameGridView) LayoutInflater.from(activity).inflate(R.layout.b8, null);
        grid.setParams(code, code);
        activity.setContentView(grid);
        RecyclerView list = grid.findViewById(R.id.f_);
        List<Object> shown = new ArrayList<>();
        // At most five counts are recorded, enough for category A's three pages.
        while (shown.size() < 5) {
            // Each page must finish loading, with the state back to NORMAL, before its item count
            // is read.
            assertTrue(host.runUntil(() -> ListStateUpdater.getState(list) == LoadStatus.NORMAL, 5000));
            shown.add(list.getAdapter().getItemCount());
            // If the state is not LOADING after this scroll, no further page will come, so the
            // loop stops.
            list.scrollBy(0, 100000);
            if (ListStateUpdater.getState(list) != LoadStatus.LOADING) {
                break;
            }
        }
        // The final state closes the list, e.g. [5, 10, 11, END] for A.
        shown.add(ListStateUpdater.getState(list));
        return shown;
    }

    /**
     * Expected keys "g" + i from `from` inclusive to `to` exclusive; keys(0, 11) gives g0 to g10.
     */
    private static List<String> keys(int from, int to) {
        List<String> out = new ArrayList<>();
        for (int i = from; i < to; i++) {
            out.add("g" + i);
        }
        return out;
    }

    /**
     * Keys are taken in the order returned, so the comparisons above also check order.
     */
    private static List<String> keys(List<GameData> games) {
        List<String> out = new ArrayList<>();
        for (GameData g : games) {
            out.add(g.key);
        }
        return out;
    }

    @Test
    public void aListChangesWhatItShowsOnlyOnTheMainThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // All 11 tab-7 games are added as recent games before the three layouts are built.
        for (GameData game : CacheManager.queryGames(7, null, 0)) {
            CacheManager.addRecentGame(game);
        }
        for (int layout : new int[] {R.layout.b8, R.layout.b6, R.layout.bm}) {
            GameGridBaseView grid = (GameGridBaseView) LayoutInflater.from(activity).inflate(layout, null);
            // The grid layout is given category A and the other two are reloaded; every layout
            // must show the same counts.
            if (grid instanceof GameGridView) {
                grid.setParams("A", "A");
            } else {
                grid.reload();
            }
            activity.setContentView(grid);
            RecyclerView list = grid.findViewById(R.id.f_);
            assertTrue(host.runUntil(() -> ListStateUpdater.getState(list) == LoadStatus.NORMAL, 5000));
            list.scrollBy(0, 100000);
            // Right after the scroll the count is already 6, one more than the first page of five.
            assertEquals(6, list.getAdapter().getItemCount());
            // The next page comes a second later; the list stays as it was until the main thread runs.
            Thread.sleep(2000);
            assertEquals(6, list.getAdapter().getItemCount());
            assertTrue(host.runUntil(() -> ListStateUpdater.getState(list) == LoadStatus.NORMAL, 5000));
            // Once the main thread has run, the count is 10, two pages of five.
            assertEquals(10, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void aTopicListTakesAShorterCacheThatArrivesWhileItLoadsMore() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FeaturedSpecialTopicGameView topic =
                (FeaturedSpecialTopicGameView) LayoutInflater.from(activity).inflate(R.layout.av, null);
        // The topic card gets id 7, and its list is keyed SPECIAL_TOPIC_7 to match the tab-7 games
        // in the cache.
        topic.setCardSpecialTopic(new Gson().fromJson("{id: 7, color: '#673AB7'}", FeaturedCategory.class));
        topic.setParams("SPECIAL_TOPIC_7", "Tab 7");
        activity.setContentView(topic);
        RecyclerView list = topic.findViewById(R.id.f_);
        assertTrue(host.runUntil(() -> ListStateUpdater.getState(list) == LoadStatus.NORMAL, 5000));
        list.scrollBy(0, 100000);
        Thread.sleep(2000);
        // As in the main-thread test, the count is 6 while the next page waits.
        assertEquals(6, list.getAdapter().getItemCount());

        // A new cache of three games, n0 to n2, all on tab 7, replaces the 17 while the list is
        // still loading more.
        JsonArray games = new JsonArray();
        for (int i = 0; i < 3; i++) {
            games.add(JsonParser.parseString("{key: 'n" + i + "', name: 'New " + i + "', horizontal: '0', processBack: '1', tabs: [7]}"));
        }
        CacheManager.saveGameTotalData(games.toString());
        // The list must settle on exactly those three, not add them to the six it held.
        assertTrue(host.runUntil(() -> ListStateUpdater.getState(list) == LoadStatus.NORMAL
                && list.getAdapter().getItemCount() == 3, 5000));
        // displayedGames follows the new cache's order, so index 2 is n2.
        assertEquals("n2", topic.displayedGames.get(2).key);
    }

    @Test
    public void anEmptyListIsSizedToNoHeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        // A starting height of 100 shows that the method really overwrote the height.
        list.setLayoutParams(new ViewGroup.MarginLayoutParams(100, 100));
        // With a divider height of 2, any divider counted for an empty list would keep the result
        // above 0.
        list.setDividerHeight(2);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1));
        ListHeights.setListViewHeight(list);
        assertEquals(0, list.getLayoutParams().height);
    }
}
