/*
 * Robolectric tests that drive a game from the Play path through the runner activity, the download
 * manager and the container launch, against a local StubServer that sees the app's game requests.
 * Each test gets a fresh server in setUp and loses it in tearDown. Helpers parse the server's game
 * JSON into GameData, open the game and wait for the runner, and count the requests for a game's
 * zip. Tests then poll host.runUntil until the runner has finished, and check ApkRecordCache
 * records, recent games and files on disk. Other tests cover the game service's record file, a
 * retry when the network returns, keeping a partial download, video frames, unzipping and a write
 * to a full disk.
 */
package com.beldedor.gamerunner.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.beldedor.apkcache.ApkRecordCache;
import com.beldedor.apkcache.CacheRecord;
import com.beldedor.apkcache.DownloadManager;
import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.ext.HashUtils;
import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.dailygames.util.FileUtils;
import com.beldedor.dailygames.util.ZipUtils;
import com.beldedor.download.DownloadRequest;
import com.beldedor.download.storage.DownloadPaths;
import com.beldedor.gamerunner.widget.GamePackImageView;
import com.beldedor.stub.Host;
import com.beldedor.stub.StubServer;
import com.bumptech.glide.request.Request;
import com.casual.gameday.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ly.avid.container.AppContainer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Playing a game (runner, download, container) and the background game service. */
@RunWith(RobolectricTestRunner.class)
public class PlayGameTest {

    /**
     * Each test gets an empty directory, deleted afterwards, for the changed catalogue, the zip,
     * its output and the video file.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Not final: the first test stops this server and starts another from a changed catalogue.
     */
    private StubServer server;
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        // A new server per test, so that paths() and ranges() hold only this test's requests.
        server = StubServer.start();
        // Routes the app's requests to this server, where paths() and ranges() record them.
        server.useAsProxy();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private GameData game(String key) {
        // Parsed anew on each call, so a test may change a field (as the md5 test does) without
        // touching other tests' objects.
        return new Gson().fromJson(server.game(key), GameData.class);
    }

    /** Opens the game as a Play button does and returns the runner the system created. */
    private GameRunnerBaseActivity play(GameData game) {
        // Opens the game and polls for up to 5 s until the top activity is a runner; the assertion
        // fails if none appears in time.
        AppUtils.openGame(host.app, game);
        assertTrue(host.runUntil(() -> host.top() instanceof GameRunnerBaseActivity, 5000));
        return (GameRunnerBaseActivity) host.top();
    }

    private long zipRequests(GameData game) {
        // resUrl begins with StubServer.BASE, and cutting at BASE.length() - 1 keeps BASE's last
        // character, the slash, so the result matches a request path. For a base of 9 characters
        // ending in '/', the substring starts at index 8.
        String path = game.resUrl.substring(StubServer.BASE.length() - 1);
        // Counts every request of that path, so retries and fetches after a restart all add one.
        return server.paths().stream().filter(path::equals).count();
    }

    private boolean launched(GameData game) {
        // True only when the file is found, the container reports it installed and the launch
        // succeeds. The && order means launch is tried only for an installed file.
        File apk = DownloadPaths.findGameFile(game.pkg);
        return apk != null && AppContainer.isPackageInstalled(apk.getAbsolutePath()) && AppContainer.launch(game.pkg);
    }

    private static long recentCount(GameData game) {
        // Counts entries of the recent list with this key; 1 after a second play shows a replay
        // adds no duplicate.
        return CacheManager.getRecentGames().stream().filter(g -> g.key.equals(game.key)).count();
    }

    @Test
    public void playDownloadsTheGameOnceThenLaunchesItFromTheCacheUntilItChanges() throws Exception {
        GameData game = game("gem-swap");
        GameRunnerBaseActivity runner = play(game);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, runner.getRequestedOrientation());
        TextSwitcher tips = runner.findViewById(R.id.g9);
        // The first tip is shown as soon as the runner opens.
        assertEquals(game.loadTips.get(0), ((TextView) tips.getCurrentView()).getText().toString());

        // No activity left means the runner finished, which it does after the download and launch;
        // 20 s bounds the wait.
        assertTrue(host.runUntil(() -> host.activities.isEmpty(), 20000));
        assertEquals(100, ((SeekBar) runner.findViewById(R.id.ga)).getProgress());
        assertEquals("Loading 100%", ((TextView) runner.findViewById(R.id.g_)).getText().toString());
        assertEquals(game.launchers.get(0), ((GamePackImageView) runner.findViewById(R.id.g7)).getUrl());
        assertEquals(runner.getString(R.string.du), ShadowToast.getTextOfLatestToast());
        // The first request asks for the whole file at once: for a size of 1000 this is
        // "bytes=0-999".
        assertEquals("bytes=0-" + (game.size - 1), server.ranges().get(0));
        assertTrue(launched(game));
        CacheRecord record = ApkRecordCache.getInstance().getRecord(game.pkg);
        // The cache records the download with state 1 and one open.
        assertEquals(1, record.state);
        assertEquals(1, record.openTimes);
        assertEquals(1, recentCount(game));

        // Cached and unchanged: the bar runs to 100 and the game launches with no new request.
        GameRunnerBaseActivity again = play(game);
        assertTrue(host.runUntil(() -> host.activities.isEmpty(), 20000));
        assertEquals(100, ((SeekBar) again.findViewById(R.id.ga)).getProgress());
        // Still one zip request in total, so the second launch read the cache.
        assertEquals(1, zipRequests(game));
        // Each launch adds one to openTimes, while the recent list still holds a single entry.
        assertEquals(2, ApkRecordCache.getInstance().getRecord(game.pkg).openTimes);
        assertEquals(1, recentCount(game));

        // The server now serves a new build of the game (other bytes, other md5): it is fetched again.
        server.stop();
        // Only the name of the gem-swap entry is changed; the assertion below requires that this
        // alone gives the game another md5.
        JsonObject catalogue = JsonParser.parseString(Files.readString(Paths.get("stubs/server/catalogue.json"))).getAsJsonObject();
        catalogue.getAsJsonArray("games").forEach(g -> {
            if (g.getAsJsonObject().get("key").getAsString().equals(game.key)) {
                g.getAsJsonObject().addProperty("name", "Gem Swap 2");
            }
        });
        // The changed catalogue goes to the test's temporary folder, and the new server starts
        // from that file.
        File changed = dir.newFile("catalogue.json");
        Files.writeString(changed.toPath(), catalogue.toString());
        server = StubServer.start(changed.toPath());
        server.useAsProxy();
        GameData update = game("gem-swap");
        assertFalse(update.md5.equals(game.md5));
        play(update);
        assertTrue(host.runUntil(() -> host.activities.isEmpty(), 20000));
        // Counted on the new server only, so 1 means the new build was fetched once.
        assertEquals(1, zipRequests(update));
        // The record now holds the new md5 and the same state as after the first download.
        assertEquals(update.md5, ApkRecordCache.getInstance().getRecord(game.pkg).md5);
        assertEquals(1, ApkRecordCache.getInstance().getRecord(game.pkg).state);
    }

    @Test
    public void aFailedDownloadIsStartedAgainByTheRetryButton() {
        // From here every request fails, so no download can finish.
        server.setFailing(true);
        GameData game = game("block-drop");
        // Opening time, used below to show the tip changed only after its period.
        long opened = System.currentTimeMillis();
        GameRunnerBaseActivity runner = play(game);
        // Three tries that bring no data, then the task stops and reports the failure.
        assertTrue(host.runUntil(() -> zipRequests(game) == 3, 10000));
        // While the runner stays open, its two tips turn every five seconds. Robolectric's ViewAnimator
        // shadow keeps its own shown child, so the switcher's line with the new tip is looked for in both.
        TextSwitcher tips = runner.findViewById(R.id.g9);
        // The second tip, waited for in either child of the switcher.
        String next = game.loadTips.get(1);
        assertTrue(host.runUntil(() -> next.equals(((TextView) tips.getChildAt(0)).getText().toString())
                || next.equals(((TextView) tips.getChildAt(1)).getText().toString()), 10000));
        // At least 5 s passed before the tip changed.
        assertTrue(System.currentTimeMillis() - opened >= 5000);
        // Requests succeed again from here on.
        server.setFailing(false);
        // A tap while the failing task still runs does nothing, so the user taps until it restarts.
        assertTrue(host.runUntil(() -> {
            // Clicked on each poll, because a tap while the failing task still runs is ignored;
            // the loop ends once a fourth request arrives.
            runner.findViewById(R.id.gd).performClick();
            return zipRequests(game) > 3;
        }, 10000));
        assertTrue(host.runUntil(() -> host.activities.isEmpty(), 20000));
        // The restarted download ends in a launch.
        assertTrue(launched(game));
    }

    @Test
    public void anMd5MismatchDeletesTheDownloadAndLaunchesNothing() {
        GameData game = game("sky-runner");
        // Overwrites the expected checksum, so the check after the download fails.
        game.md5 = "0123456789abcdef0123456789abcdef";
        GameRunnerBaseActivity runner = play(game);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, runner.getRequestedOrientation());
        assertTrue(host.runUntil(() -> host.activities.isEmpty(), 20000));
        // A single request: a checksum failure does not start another try.
        assertEquals(1, zipRequests(game));
        // The temporary gameres folder is empty, so the downloaded file was removed.
        assertEquals(0, new File(DownloadPaths.getTempDir(), "gameres").list().length);
        assertNull(DownloadPaths.findGameFile(game.pkg));
        assertFalse(AppContainer.launch(game.pkg));
        // After a mismatch the record holds state 2, not the 1 of a successful download.
        assertEquals(2, ApkRecordCache.getInstance().getRecord(game.pkg).state);
    }

    private static JSONObject record(String pkg, int state, int opens, long created) throws Exception {
        // Builds one entry with the keys the record file uses: pkg, state, opentimes and
        // createtime.
        return new JSONObject().put("pkg", pkg).put("state", state).put("opentimes", opens).put("createtime", created);
    }

    /** The state that the record file holds for the package, or -1 while it holds none. */
    private static int savedState(File recordFile, String pkg) {
        // Any failure (file missing, half written, no "games" array) ends in -1 below, so a poll
        // simply tries again.
        try {
            JSONArray saved = new JSONObject(Files.readString(recordFile.toPath())).getJSONArray("games");
            for (int i = 0; i < saved.length(); i++) {
                if (saved.getJSONObject(i).getString("pkg").equals(pkg)) {
                    return saved.getJSONObject(i).getInt("state");
                }
            }
        } catch (Exception e) {
            // not written yet, or being written
        }
        return -1;
    }

    @Test
    public void theServiceLoadsTheRecordsKeepsFiveFinishedAndResumesTheUnfinished() throws Exception {
        // Six finished games: the one opened least and, among those, the oldest goes.
        JSONArray games = new JSONArray().put(record("p.zero.new", 1, 0, 200)).put(record("p.zero.old", 1, 0, 100))
                .put(record("p.one", 1, 1, 50)).put(record("p.two", 1, 2, 10))
                .put(record("p.three", 1, 3, 10)).put(record("p.four", 1, 4, 10));
        // The hoop-shot record has state 2 and carries url, md5 and size, which the service needs
        // to start its download again.
        GameData hoop = game("hoop-shot");
        games.put(record(hoop.pkg, 2, 0, System.currentTimeMillis())
                .put("url", hoop.resUrl).put("md5", hoop.md5).put("size", hoop.size));
        // The record file name as the service reads it.
        File recordFile = new File(host.app.getFilesDir(), "recoard.txt");
        Files.writeString(recordFile.toPath(), new JSONObject().put("games", games).toString());
        // The evicted game gets a data folder and an empty apk installed in the container, so its
        // eviction shows as a deleted folder and an uninstalled package.
        File root = new File(host.app.getFilesDir().getParentFile(), "virtual/data/user/0");
        File evictedApk = new File(root, "p.zero.old/files/game/p.zero.old.apk");
        evictedApk.getParentFile().mkdirs();
        evictedApk.createNewFile();
        AppContainer.install(evictedApk.getAbsolutePath());

        // The app's start starts the service, which loads, evicts and resumes.
        assertTrue(host.runUntil(() -> savedState(recordFile, hoop.pkg) == 1, 20000));
        // No partial file exists, so the resumed download starts at byte 0.
        assertEquals("bytes=0-" + (hoop.size - 1), server.ranges().get(0));
        assertTrue(DownloadPaths.findGameFile(hoop.pkg).isFile());
        assertFalse(new File(root, "p.zero.old").exists());
        assertFalse(AppContainer.isPackageInstalled(evictedApk.getAbsolutePath()));

        // The file written after the download holds the kept records with their fields.
        JSONArray saved = new JSONObject(Files.readString(recordFile.toPath())).getJSONArray("games");
        // Keyed by package so the checks below do not depend on the order in the file.
        Map<String, JSONObject> byPkg = new HashMap<>();
        for (int i = 0; i < saved.length(); i++) {
            byPkg.put(saved.getJSONObject(i).getString("pkg"), saved.getJSONObject(i));
        }
        // Seven records were written and one was evicted, leaving six.
        assertEquals(6, byPkg.size());
        assertFalse(byPkg.containsKey("p.zero.old"));
        // p.zero.new ties p.zero.old on zero opens and stays because its createtime, 200, is later
        // than 100; its fields are unchanged.
        JSONObject kept = byPkg.get("p.zero.new");
        assertEquals(0, kept.getInt("opentimes"));
        assertEquals(200, kept.getLong("createtime"));
        assertEquals(1, kept.getInt("state"));
        assertEquals(hoop.md5, byPkg.get(hoop.pkg).getString("md5"));
        assertEquals(1, byPkg.get(hoop.pkg).getInt("state"));
    }

    @Test
    public void aDownloadThatFailedOfflineIsRetriedWhenTheNetworkReturns() {
        // Waits until the host has seen the game service start, so it is running before the
        // network changes.
        assertTrue(host.runUntil(() -> host.started.contains("BeldedorGameService"), 5000));
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network, kept to restore it below.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The active network becomes a disconnected Wi-Fi one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        server.setFailing(true);
        GameData game = game("penalty-kick");
        AtomicInteger failCode = new AtomicInteger();
        DownloadManager.getInstance().registerListener(game.pkg, new DownloadManager.DownloadCallback() {
            public void onProgress(long cur, long total, long speed) {
            }

            public boolean onSuccess(DownloadRequest task) {
                return false;
            }

            public boolean onFail(Exception e, int code, DownloadRequest task) {
                // Keeps the code of the last failure for the poll below.
                failCode.set(code);
                return false;
            }
        });
        DownloadManager.getInstance().startDownload(game.pkg, game.resUrl, game.md5, game.size);
        // The download fails with code 500 while offline and the server fails.
        assertTrue(host.runUntil(() -> failCode.get() == 500, 10000));

        server.setFailing(false);
        // Restores the network and broadcasts the change as the system would.
        shadowOf(cm).setActiveNetworkInfo(online);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The record reaches state 1 once the retried download completes.
        assertTrue(host.runUntil(() -> ApkRecordCache.getInstance().getRecord(game.pkg).state == 1, 10000));
        // Three failed tries, as in the retry-button test, plus the one successful request after
        // the network returns.
        assertEquals(4, zipRequests(game));
        assertNotNull(DownloadPaths.findGameFile(game.pkg));
    }

    @Test
    public void theRunnerImageLoadsAVideoFrameFromThePathItIsGiven() throws Exception {
        GameRunnerBaseActivity runner = play(game("gem-swap"));
        GamePackImageView image = runner.findViewById(R.id.g7);
        String video = dir.newFile("intro.mp4").getAbsolutePath();
        // A video path given to the image becomes its url.
        image.setVideo(video);
        assertEquals(video, image.getUrl());
        // A load of no source fails at once; one of the file is still under way.
        assertFalse(((Request) image.getTag(R.id.glide_tag_id)).isFailed());
    }

    @Test
    public void unpackingClosesTheArchive() throws Exception {
        File zip = dir.newFile("game.zip");
        // The server's zip of gem-swap, written to a file and unpacked into a fresh folder.
        Files.write(zip.toPath(), server.zip("gem-swap"));
        assertEquals(ZipUtils.RET_OK, ZipUtils.unzip(zip.getPath(), dir.newFolder("out").getPath()));
        // Reads every descriptor the JVM holds open on Linux; none may point at the zip.
        // toRealPath resolves links in the temporary path, so the two paths compare equal.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor closed between listing and reading throws NoSuchFileException and
                // is skipped.
                assertNotEquals(zip.toPath().toRealPath(), Files.readSymbolicLink(fd.toPath()));
            } catch (NoSuchFileException closedMeanwhile) {
            }
        }
    }

    @Test
    public void aRecordFileThatCannotBeWrittenIsAFailure() {
        // The disk is full: the text only fails when it is flushed at close.
        assertThrows(RuntimeException.class, () -> FileUtils.saveFileAsText("{}", new File("/dev/full")));
    }

    @Test
    public void startingAnotherGameKeepsThePartOfARunningDownload() throws Exception {
        // Waits for the game service, as the download manager's tests do.
        assertTrue(host.runUntil(() -> host.started.contains("BeldedorGameService"), 5000));
        // Requests fail, so neither download finishes.
        server.setFailing(true);
        GameData first = game("gem-swap");
        byte[] zip = server.zip(first.key);
        // What a paused download of the first game left: 100 bytes and its piece record.
        File part = new File(new File(DownloadPaths.getTempDir(), "gameres"), "adsRes_" + HashUtils.md5(first.resUrl) + ".ziptmp");
        part.getParentFile().mkdirs();
        // The first 100 bytes of the real zip.
        Files.write(part.toPath(), Arrays.copyOf(zip, 100));
        // The piece record beside it, with ".tmp" added: the URL, one piece, then 100, the zip
        // length, 100 and the length minus one. For a 5000-byte zip the last two values are 100
        // and 4999.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(part + ".tmp"))) {
            out.writeUTF(first.resUrl);
            out.writeInt(1);
            out.writeLong(100);
            out.writeLong(zip.length);
            out.writeLong(100);
            out.writeLong(zip.length - 1);
        }
        AtomicInteger failed = new AtomicInteger();
        // Counts failures of both downloads with one callback.
        DownloadManager.DownloadCallback callback = new DownloadManager.DownloadCallback() {
            public void onProgress(long cur, long total, long speed) {
            }

            public boolean onSuccess(DownloadRequest task) {
                return false;
            }

            public boolean onFail(Exception e, int code, DownloadRequest task) {
                failed.incrementAndGet();
                return false;
            }
        };
        GameData second = game("block-drop");
        DownloadManager.getInstance().registerListener(first.pkg, callback);
        DownloadManager.getInstance().registerListener(second.pkg, callback);
        DownloadManager.getInstance().startDownload(first.pkg, first.resUrl, first.md5, first.size);
        // The first download is running once its request reaches the failing server.
        assertTrue(host.runUntil(() -> zipRequests(first) == 1, 10000));

        // Starting the second download while the first runs must leave the first's part as it was.
        DownloadManager.getInstance().startDownload(second.pkg, second.resUrl, second.md5, second.size);
        // Same 100 bytes, so the part was neither cleared nor replaced.
        assertArrayEquals(Arrays.copyOf(zip, 100), Files.readAllBytes(part.toPath()));
        // Both downloads reach onFail, one call each.
        assertTrue(host.runUntil(() -> failed.get() == 2, 10000));
    }
}
