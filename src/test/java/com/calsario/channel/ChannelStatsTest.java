/*
 * Robolectric tests of event recording through the channel content provider and ChannelManager,
 * and of uploads to a local StubServer whose catalogue carries the statistics config. NewProcess
 * clears ChannelManager's static instance before startup. setUp finds the loopers of the
 * provider's and the manager's handlers, quits loopers left by earlier tests and starts the
 * server; tearDown stops the server, quits both loopers and clears the singleton. Tests advance
 * time only through run(), which idles both threads in turn. Helpers count and insert EventTable
 * rows, call provider methods and read what the server received, to check batch sizes, key
 * configs, offline and failed uploads, and repeated requests.
 */
package com.calsario.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.beldedor.dailygames.analytics.AnalyticsReporter;
import com.beldedor.dailygames.app.AppContext;
import com.beldedor.dailygames.ext.HttpUtils;
import com.beldedor.dailygames.ui.HomeActivity;
import com.beldedor.stub.Host;
import com.beldedor.stub.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talletra.stats.ChannelStats;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Events recorded through the app, stored by ChannelProvider and uploaded to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChannelStatsTest.NewProcess.class)
public class ChannelStatsTest {

    /** The app in a new process: the SDK's singleton starts empty, as on a device. */
    public static class NewProcess extends AppContext {
        @Override
        public void onCreate() {
            // Cleared before super.onCreate, so startup makes the instance in this app rather than
            // reusing one from an earlier test.
            ReflectionHelpers.setStaticField(ChannelManager.class, "instance", null);
            super.onCreate();
        }
    }

    private static final Uri EVENTS = Uri.parse("content://com.casual.gameday.channel/EventTable");
    private static final Uri FILE_DATA = Uri.parse("content://com.casual.gameday.channel/FileDataTable");

    private StubServer server;
    private final Host host = new Host();
    /**
     * Loopers of the provider's and the manager's handler threads, advanced by hand through
     * shadowOf.
     */
    private Looper sdk;
    private Looper recorder;

    @Before
    public void setUp() throws Exception {
        // The client gives access to the local provider object; try-with-resources releases it
        // after its handler's looper is read.
        try (ContentProviderClient client = host.app.getContentResolver().acquireContentProviderClient(FILE_DATA)) {
            sdk = ReflectionHelpers.<Handler>getField(client.getLocalContentProvider(), "handler").getLooper();
        }
        recorder = ReflectionHelpers.<Handler>getField(ChannelManager.getInstance(), "handler").getLooper();
        // The SDK threads of earlier tests' processes are gone on a device.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            String name = l.getThread().getName();
            if (l != sdk && l != recorder && (name.equals("channelSDK") || name.equals("ChannelS"))) {
                l.quitSafely();
            }
        }
        // null keeps the catalogue's own statistics config.
        startServer(null);
    }

    @After
    public void tearDown() {
        server.stop();
        // Both threads are quit and the singleton cleared, so the next test's app builds its own.
        sdk.quitSafely();
        recorder.quitSafely();
        // Static state outlives the test: the next app start makes a new one, as a new install would.
        ReflectionHelpers.setStaticField(ChannelManager.class, "instance", null);
    }

    /** (Re)starts the stand-in server, with the catalogue's statistics config or the given one. */
    private void startServer(String statConfig) throws Exception {
        Path file = Paths.get("stubs/server/catalogue.json");
        // A given config replaces the catalogue's "stat" entry in a temporary copy. The running
        // server is stopped first, so a server must already exist, as it does after setUp.
        if (statConfig != null) {
            server.stop();
            JsonObject catalogue = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            catalogue.add("stat", JsonParser.parseString(statConfig));
            file = Files.createTempFile("catalogue", ".json");
            Files.writeString(file, catalogue.toString());
        }
        server = StubServer.start(file);
        server.useAsProxy();
    }

    /** Lets the SDK's two threads run what is due within the next span of (Robolectric) time. */
    private void run(Duration span) {
        // The recorder runs first to pass on what it holds, the SDK thread then runs the span, and
        // the recorder and main loopers run again so that replies posted back within the span are
        // handled.
        shadowOf(recorder).idle();
        shadowOf(sdk).idleFor(span);
        shadowOf(recorder).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's part: the active network changes and the change is broadcast. */
    private void setNetwork(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network (offline); otherwise a connected network of
        // that type and subtype is set.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to receivers before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rows(String key) {
        // A null key counts all rows; otherwise only rows whose key matches.
        try (Cursor c = host.app.getContentResolver().query(EVENTS, null, key == null ? null : "key=?",
                key == null ? null : new String[] {key}, null)) {
            return c.getCount();
        }
    }

    private void insertRows(String key, String value, int count) {
        for (int i = 0; i < count; i++) {
            ContentValues v = new ContentValues();
            v.put("eventType", 5);
            // date takes the index, so the rows of one call differ.
            v.put("date", i);
            v.put("key", key);
            v.put("value", value);
            v.put("time", 0);
            host.app.getContentResolver().insert(EVENTS, v);
        }
    }

    private Bundle call(String method, String arg) {
        return host.app.getContentResolver().call(FILE_DATA, method, arg, null);
    }

    private List<String> uploadedKeys() {
        return server.events().stream().map(e -> e.get("key")).collect(Collectors.toList());
    }

    /** The record counts of the uploads that carried the key. */
    private List<Integer> batches(String key) {
        // For each upload whose data holds the quoted key, the number of newline-separated lines,
        // one per record: "a\nb" counts 2.
        return server.received("/api/stat/data").stream().map(f -> f.get("data"))
                .filter(d -> d.contains("\"" + key + "\"")).map(d -> d.split("\n").length)
                .collect(Collectors.toList());
    }

    @Test
    public void appStartRecordsEventsAndUploadsThem() throws Exception {
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 20000));
        // Waits until the three startup keys were uploaded and the table is empty again.
        assertTrue(host.runUntil(() -> uploadedKeys().containsAll(List.of("_CI", "_UR", "_GD_ACTIVITY"))
                && rows(null) == 0, 20000));

        // The first config request carries the app's product, channel and version values.
        Map<String, String> config = server.received("/api/stat/config").get(0);
        assertEquals("YOUR_APP_ID", config.get("productId"));
        assertEquals("YOUR_APP_KEY", config.get("channelId"));
        assertEquals("1062", config.get("versionCode"));
        Map<String, String> user = server.received("/api/stat/user").get(0);
        assertEquals("YOUR_APP_ID", user.get("productId"));
        // The expected user id is the name-based UUID of the reported androidId's UTF-8 bytes, and
        // the SDK's channel must equal it.
        String userId = UUID.nameUUIDFromBytes(user.get("androidId").getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals(userId, ChannelStats.getChannel(host.app));

        Map<String, String> splash = server.events().stream().filter(e -> e.get("key").equals("_GD_ACTIVITY"))
                .findFirst().get();
        assertEquals("5", splash.get("type"));
        JSONObject params = new JSONArray(splash.get("value")).getJSONObject(0);
        assertEquals("SplashActivity", params.getString("__to_activity"));
        assertEquals("com.casual.gameday", params.getString("__pkg"));
        assertTrue(params.has("__sta_token"));
        Map<String, String> upload = server.received("/api/stat/data").get(0);
        assertEquals("YOUR_APP_ID", upload.get("productId"));
        assertFalse("values go Base64-encoded", upload.get("data").contains("__pkg"));
        // The provider stores both keys once the startup uploads have run.
        assertNotNull(EventStore.getFileData(host.app, "sql_offset_time"));
        assertNotNull(EventStore.getFileData(host.app, "checkin_time"));
        // The last upload carries the same user id.
        assertEquals(userId, server.received("/api/stat/data").stream().reduce((a, b) -> b).get().get("userId"));
    }

    @Test
    public void uploadsGoInBatchesOf512RecordsOr128K() {
        // 600 rows sent at once: the first batch holds 512 and none holds more.
        insertRows("_SMALL", "v", 600);
        call("call_send_immediately", null);
        run(Duration.ofMillis(200));
        List<Integer> small = batches("_SMALL");
        assertEquals(512, (int) small.get(0));
        assertTrue(small.stream().allMatch(n -> n <= 512));

        // Three 50,000-character values against a limit of 131,072: two come to 100,000 and three
        // to 150,000, giving the expected batches [2, 1].
        insertRows("_BIG", "x".repeat(50000), 3);
        call("call_send_immediately", null);
        run(Duration.ofMillis(200));
        assertEquals(List.of(2, 1), batches("_BIG"));

        // After 61 s the rest of the rows have gone, every row exactly once.
        run(Duration.ofSeconds(61));
        assertEquals(0, rows(null));
        assertEquals(600, uploadedKeys().stream().filter("_SMALL"::equals).count());
        assertEquals(3, uploadedKeys().stream().filter("_BIG"::equals).count());
    }

    @Test
    public void theKeyConfigDecidesWhatIsRecordedAndWhenItIsSent() throws Exception {
        startServer("{\"config_ver\":\"2\",\"keys\":{\"_OFF\":{\"enable\":false},"
                + "\"_HOURLY\":{\"sendTime\":3600000,\"net\":9},\"_WIFI\":{\"net\":1}}}");
        // A mobile EDGE network, on which the Wi-Fi key must wait.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        run(Duration.ofMillis(200));
        // The config cache returns the stored entry for a configured key and a null value for one
        // it lacks.
        assertEquals(3600000, new JSONObject(call("call_get_config_cache", "_HOURLY").getString("value")).getLong("sendTime"));
        assertNull(call("call_get_config_cache", "_OTHER").getString("value"));

        insertRows("_OFF", "v", 2);
        // Loading the key config removes the rows already stored for a disabled key.
        call("call_get_key_config", null);
        run(Duration.ofMillis(200));
        assertEquals(0, rows("_OFF"));

        for (String key : new String[] {"_OFF", "_HOURLY", "_WIFI", "_OTHER"}) {
            AnalyticsReporter.trackEvent(key, null);
        }
        run(Duration.ofMillis(200));
        assertEquals(0, rows("_OFF"));
        // A key without config goes at once; the hourly key waits for its time.
        assertTrue(uploadedKeys().contains("_OTHER"));
        assertFalse(uploadedKeys().contains("_HOURLY"));
        assertFalse("a Wi-Fi key waits on 2G", uploadedKeys().contains("_WIFI"));

        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // On Wi-Fi the waiting key goes within the next 61 s, while the hourly one still waits.
        run(Duration.ofSeconds(61));
        assertTrue(uploadedKeys().contains("_WIFI"));
        assertFalse(uploadedKeys().contains("_HOURLY"));
        // The app's wall clock is the JVM's: an hour on, by the server offset an upload stores.
        EventStore.setFileData(host.app, "sql_offset_time", "3601000");
        run(Duration.ofSeconds(61));
        assertTrue(uploadedKeys().contains("_HOURLY"));
        // After that upload no rows remain.
        assertEquals(0, rows(null));
    }

    @Test
    public void nothingGoesOfflineOrOnAFailedUploadUntilALaterTry() {
        // No active network at all.
        setNetwork(-1, 0);
        AnalyticsReporter.trackEvent("_OFFLINE", null);
        run(Duration.ofSeconds(61));
        assertTrue(server.received("/api/stat/data").isEmpty());
        // Offline, nothing is uploaded in 61 s and the event stays stored.
        assertEquals(1, rows("_OFFLINE"));

        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // Within 3 s of the network returning the stored event goes.
        run(Duration.ofSeconds(3));
        assertTrue(uploadedKeys().contains("_OFFLINE"));
        assertEquals(0, rows(null));

        server.setFailing(true);
        AnalyticsReporter.trackEvent("_RETRY", null);
        run(Duration.ofMillis(200));
        assertEquals(1, rows("_RETRY"));
        // Two data requests: the earlier successful upload and the failed one, whose row stays.
        assertEquals(2, server.paths().stream().filter("/api/stat/data"::equals).count());
        server.setFailing(false);
        run(Duration.ofSeconds(61));
        // A later try sends the row and empties the table.
        assertTrue(uploadedKeys().contains("_RETRY"));
        assertEquals(0, rows(null));
    }

    @Test
    public void aRequestSentTwiceCarriesTheSameQuery() {
        HttpUtils.RequestBuilder request = HttpUtils.newRequest().url(StubServer.BASE + "api/stat/config")
                .setParams(Map.of("productId", "again"));
        // The same builder is executed twice.
        request.execute();
        request.execute();
        // Both requests carry exactly "again"; any other value that starts with it, such as a
        // repeated parameter, passes the filter and fails the equality.
        assertEquals(List.of("again", "again"), server.received("/api/stat/config").stream()
                .map(f -> f.get("productId")).filter(p -> p != null && p.startsWith("again")).collect(Collectors.toList()));
    }
}
