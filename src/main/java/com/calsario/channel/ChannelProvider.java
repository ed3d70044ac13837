/*
 * Serves two local SQLite tables, events and key/value file data, through the ContentProvider
 * interface, and runs a background upload loop for the stored events. onCreate builds the database
 * helper, starts a dedicated handler thread, prepares a connectivity receiver and posts message
 * 100. Every later job is a numbered message handled one at a time on that thread: batch upload,
 * config fetch, user id, install report, ad info and account login. Inserts and call() requests
 * from the app store rows or schedule those messages. The configDue and networkWaiting fields let
 * the connectivity receiver reschedule work that was deferred while offline.
 */
package com.calsario.channel;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.talletra.stats.ChannelStats;

public class ChannelProvider extends ContentProvider {

    /**
     * Static and shared; created with -1 as the no-match code, so match() returns -1 for
     * unregistered URIs, and the table URIs are added only in onCreate once an authority is known.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Indexed by URI match code: code 0 is EventTable and code 1 is FileDataTable, so this order
     * must agree with the addURI codes in onCreate.
     */
    private static final String[] tableNames = { "EventTable",
            "FileDataTable" };
    /**
     * Install-report retry delays in milliseconds: 10s, 30s, 30s, 2min, 5min, 20min, 1h, 6h, 24h.
     * Entry 0 is never used as a retry delay because the index is pre-incremented before the
     * lookup.
     */
    private static final Long[] intervals = { 1000 * 10L, 1000 * 30L, 1000 * 30L, 1000 * 120L, 1000 * 300L, 1000 * 1200L , 1000 * 60 * 60 * 1L ,
            1000 * 60 * 60 * 6L, 1000 * 60 * 60 * 24L};
    /**
     * Changed only through the broadcast enable and disable call methods; gates broadcastData.
     */
    private boolean broadcastEnabled = false;
    /**
     * Created in startHandlerThread; sendDelayedMessage does nothing while this is null, so no job
     * can be scheduled before onCreate has started the thread.
     */
    private Handler handler = null;
    /**
     * In-memory guard so the install report is scheduled at most once per process; the persisted
     * is_send_install flag covers later processes.
     */
    private boolean installSent = false;
    /**
     * Position in intervals for the next install-report retry; starts at 0 and is only
     * incremented.
     */
    private int appsFlyerRetryIndex = 0;
    /**
     * Set when an upload pass found no network; the connectivity receiver reads it to post message
     * 900 when the network returns.
     */
    private boolean networkWaiting;
    /**
     * True when a config fetch is owed, because one was attempted offline or the last one is over
     * 24 hours old. It stops call methods from posting extra 300 messages and tells the receiver
     * to fetch on reconnect.
     */
    private boolean configDue;
    private BroadcastReceiver connectivityReceiver = null;
    /**
     * Key map from the last applied config; null until applyConfig parses one, and
     * call_get_config_cache answers from it.
     */
    private HashMap<String, String> configCache;
    private DbHelper dbHelper;
    /**
     * Server-adjusted time of the first event insert in this process, used as the origin for
     * period-aligned send times; 0 means not yet set.
     */
    private long sendBaseTime;

    static {
        uriMatcher = new UriMatcher(-1);
    }

    @Override
    public boolean onCreate() {
        if (StatConfig.debugEnabled) {
            ChannelLog.verbose("Channel_Provider", "Provider onCreate.....");
        }
        String authority = ChannelUtils.getAuthority(getContext());
        // Table URIs are registered only when an authority resolves; otherwise matchUriType
        // returns -1 and query, insert, update and delete return null or 0.
        if (!TextUtils.isEmpty(authority)) {
            uriMatcher.addURI(authority, "EventTable", 0);
            uriMatcher.addURI(authority, "FileDataTable", 1);
        }
        dbHelper = new DbHelper(getContext());
        // Order matters: the handler must exist before any sendDelayedMessage call, and the
        // receiver is created here but registered later in initTasks.
        startHandlerThread();
        createConnectivityReceiver();
        // Message 100 runs initTasks on the handler thread 50 ms later instead of inside onCreate.
        sendDelayedMessage(100, 50);
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        if (StatConfig.debugEnabled) {
            ChannelLog.verbose("Channel_Provider", "attachInfo.....");
        }
        super.attachInfo(context, info);
    }

    /**
     * Keeps the event table bounded: at 12000 or more rows EventStore removes its completed
     * events. Runs at start-up and after each successful config fetch.
     */
    private void deleteExcessData(Context context) {
        int countAll = EventStore.countEvents(context);
        if (StatConfig.debugEnabled) {
            ChannelLog.info("Channel_Provider", "delMoreUselessData " + countAll);
        }
        if (countAll >= 12000) {
            EventStore.deleteCompletedEvents(context);
        }
    }

    private void initTasks() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            this.getContext().registerReceiver(connectivityReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rows still marked as sending by an earlier process are reset first, so the upload pass
        // scheduled below picks them up again.
        EventStore.resetSendingEvents(this.getContext());
        // Ad info is fetched at once; case 600 then repeats it every 24 hours.
        sendDelayedMessage(600, 0);
        // The install report is only scheduled for a promotion package or when a referrer value
        // has already been stored.
        if (ChannelManager.getInstance().isPromotionPackage(this.getContext()) || !TextUtils.isEmpty(EventStore.getFileData(this.getContext(), "receive_reffer"))) {
            sendInstallOnce();
        }
        deleteExcessData(this.getContext());
        // First periodic upload after 5 seconds; case 200 then repeats every 60 seconds.
        sendDelayedMessage(200, 5000);
    }

    /**
     * Any pending message with the same code is dropped before posting, so repeated requests
     * collapse into one run at the latest delay; two 900 requests 50 ms apart give one upload.
     */
    private void sendDelayedMessage(int param, long time) {
        if (handler != null) {
            if (StatConfig.debugEnabled) {
                ChannelLog.debug("Channel_Provider", "sendEmptyMessageDelayed:" + param + "," + time);
            }
            handler.removeMessages(param);
            handler.sendEmptyMessageDelayed(param, time);
        }
    }

    private void createConnectivityReceiver() {
        try {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (StatConfig.debugEnabled) {
                        ChannelLog.debug("Channel_Provider",
                                "ChannelProvider mReceiver: " + intent.getAction());
                    }
                    if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent
                            .getAction())) {
                        try {
                            if (!configDue) {
                                long now = System.currentTimeMillis();
                                long lastConfigTime = ChannelUtils.toLong(
                                        EventStore.getFileData(context, "configResquestTime")
                                );
                                // Due when a fetch time is recorded and more than 86400000 ms (24
                                // h) have passed: a fetch 25 hours ago gives 86400000 - 90000000 <
                                // 0, so due. A clock behind the stored time clamps the gap to 0
                                // and is never due.
                                if (lastConfigTime > 0
                                        && ((86400000L - Math.max(now - lastConfigTime, 0L)) < 0L)) {
                                    configDue = true;
                                }
                            }
                            if (ChannelUtils.isNetworkAvailable(context)) {
                                if (networkWaiting) {
                                    // A deferred upload is retried on reconnect; it waits 2
                                    // seconds when a config fetch is also about to run at 100 ms,
                                    // so the config is applied first.
                                    sendDelayedMessage(900, configDue ? 2000 : 100);
                                }
                                if (configDue) {
                                    // Cleared before posting so that call methods can schedule
                                    // config again; case 300 sets it back if the network is gone
                                    // by then.
                                    configDue = false;
                                    sendDelayedMessage(300, 100);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        } catch (Throwable ex) {
            ChannelLog.warnThrowable("system.err", ex);
            ex.printStackTrace();
        }
    }

    private void startHandlerThread() {
        HandlerThread handlerThread = new HandlerThread("channelSDK");
        handlerThread.start();
        // Jobs run one at a time on this single thread, so handler cases never overlap each other.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (StatConfig.debugEnabled) {
                        ChannelLog.verbose("Channel_Provider",
                                "ChannelProvider handle msg what:"
                                        + msg.what);
                    }
                    Context ctx = getContext();
                    switch (msg.what) {
                        case 100: // 初始化任务
                            initTasks();
                            break;
                        case 200: // 定时发送数据
                            sendPendingEvents(ctx);
                            if (StatConfig.debugEnabled) {
                                ChannelLog.verbose("Channel_Provider", "ChannelProvider after size left size:"
                                        + EventStore.countEvents(ctx)
                                );
                            }
                            // Rescheduled after every run whether or not the upload succeeded.
                            sendDelayedMessage(200, 60000);
                            break;
                        case 300: { // 获取配置表
                            boolean isNetOk = ChannelUtils.isNetworkAvailable(ctx);
                            if (StatConfig.debugEnabled) {
                                ChannelLog.verbose("Channel_Provider", "ChannelProvider GET_CONFIG isnetok:" + isNetOk);
                            }
                            String keysContent;
                            if (isNetOk) {
                                keysContent = ChannelHttpClient.fetchConfig(ctx,
                                        ChannelManager.getInstance().getProductId(ctx),
                                        ChannelManager.getInstance().getChannelId(ctx));
                                applyConfig(ctx, keysContent);
                                // The next fetch is scheduled 24 hours out whatever applyConfig
                                // returned; in the offline branch no retry is posted, only
                                // configDue is set so the receiver triggers one on reconnect.
                                sendDelayedMessage(300, 86400000);
                                deleteExcessData(getContext());
                            } else {
                                configDue = true;
                            }
                            break;
                        }
                        case 500: // 发送appsflyer
                            ChannelLog.debug("Channel_Provider",
                                    "haloAppsFlyer called in: " + System.currentTimeMillis());
                            boolean sentNoBlocked = sendReferrer(ctx);
                            // First attempt comes 10 s after sendInstallOnce, then retries at 30
                            // s, 30 s, 2 min and on up to 24 h. The failure that raises the index
                            // to 9 posts nothing more, so at most 9 attempts run, and the index is
                            // never reset in this process.
                            if (!sentNoBlocked && ++appsFlyerRetryIndex < intervals.length) {
                                sendDelayedMessage(500, intervals[appsFlyerRetryIndex]);
                            }
                            break;
                        case 600: // 获取广告id
                            ChannelLog.debug("Channel_Provider",
                                    "getAdInfo called in: " + System.currentTimeMillis());
                            fetchAdInfo(ctx);
                            sendDelayedMessage(600, 86400000);
                            break;
                        case 400: // 获取用户id
                            ChannelLog.debug("Channel_Provider",
                                    "getUserId called in: " + System.currentTimeMillis());
                            // fetchUserId schedules its own one-hour retry on failure, so nothing
                            // is reposted here.
                            fetchUserId(ctx);
                            break;
                        // Account login: reads the stored account fields and posts them; each
                        // failure retries after 60 seconds until one succeeds, and every outcome
                        // is reported through reportEvent.
                        case 700:
                            String type = EventStore.getFileData(ctx,
                                    "sql_key_account_type");
                            String email = EventStore.getFileData(ctx,
                                    "sql_key_account_account");
                            String phone = EventStore.getFileData(ctx,
                                    "sql_key_account_mobile");
                            String facebookId = EventStore.getFileData(ctx,
                                    "sql_key_account_open_id");
                            String facebookAccessToken = EventStore.getFileData(ctx,
                                    "sql_key_account_open_token");
                            String gibId = EventStore.getFileData(ctx,
                                    "sql_key_account_player_id");
                            String gameKey = EventStore.getFileData(ctx,
                                    "sql_key_account_game_key");
                            boolean loggedIn = sendAccountLogin(ctx, type, email, phone,
                                    facebookId, facebookAccessToken,
                                    gibId, gameKey);
                            if (loggedIn) {
                                reportEvent(ctx, gameKey, type, gibId, true);
                            } else {
                                sendDelayedMessage(700, 60000);
                                reportEvent(ctx, gameKey, type, gibId, false);
                            }
                            break;
                        // Immediate upload requested by call_send_immediately or the connectivity
                        // receiver; unlike case 200 it does not reschedule itself.
                        case 900:
                            sendPendingEvents(ctx);
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Records a login outcome as a GIB event with M set to the account type and S set to 1 or 0.
     */
    private void reportEvent(Context context, String gameKey, String type, String gibId, boolean suc) {
        HashMap<String, String> map = new HashMap<String, String>(2);
        map.put("M", type);
        map.put("S", suc ? "1" : "0");
        ChannelStats.trackEvent(context, "GIB", map);
    }

    /**
     * Returns true only when the server answers exactly ok; the persisted is_send_install flag
     * then stops sendInstallOnce in later processes. An exception counts as failure and drives the
     * retry in case 500.
     */
    private boolean sendReferrer(Context context) {
        boolean send = false;
        try {
            String sentResult = ChannelHttpClient.sendAppsflyer(context);
            if (StatConfig.debugEnabled) {
                ChannelLog.verbose("Channel_Provider", "sendReffer result: " + sentResult);
            }
            if ("ok".equals(sentResult)) {
                EventStore.setFileData(context, "is_send_install", "1");
                send = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return send;
    }

    /**
     * Builds a type-4 _UR record with an encrypted status and uploads it straight away with any
     * due stored events, without storing it first.
     */
    private void reportUserRecord(Context context, String str) {
        //report usr record
        EventRecord userRecord = new EventRecord();
        userRecord.setEventType(4);
        userRecord.setDate(System.currentTimeMillis());
        userRecord.setKey("_UR");
        userRecord.setValue(Crypto.encrypt(str));
        userRecord.setEventNet(ChannelUtils.getNetworkType(context));
        uploadEvents(context, userRecord);
    }

    @SuppressLint("NewApi")
    private void fetchUserId(Context context) {
        try {
            String userResp = ChannelHttpClient.fetchDeviceConfig(context);
            if (!TextUtils.isEmpty(userResp)) {
                JSONObject jsonObject = new JSONObject(userResp);
                if (jsonObject.getBoolean("success")) {
                    String user = jsonObject.getString("userId");
                    // report to ourself
                    context.sendBroadcast(new Intent("com.hola.analysis.action.DEVICE_ID_CHANGE").setPackage(context.getPackageName()).putExtra("com.hola.analysis.extra.DEVICE_ID", user));
                    ChannelManager.getInstance().setUserId(context, user);
                    EventStore.setFileData(context, "is_new_user", jsonObject.getInt("statusCode") == 200 ? "1" : "0");
                    reportUserRecord(context, "success");
                } else {
                    sendDelayedMessage(400, 3600000);
                    ChannelManager.getInstance().onEvent(context, "_UR", "fail");
                }
            } else {
                sendDelayedMessage(400, 3600000);
                ChannelManager.getInstance().onEvent(context, "_UR", "error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one batch; only when the JSON reply has content equal to ok are the sent rows deleted
     * by ID, so a failed send leaves them for the next pass.
     */
    private boolean sendBatch(Context context, long time, boolean behaviorPoint, List<EventRecord> dataList) {
        boolean res = false;
        int dataListSize = (dataList == null) ? 0 : dataList.size();
        if (dataListSize > 0) {
            if (StatConfig.debugEnabled) {
                ChannelLog.verbose("Channel_Provider", "sendData size:" + dataListSize);
            }
            String payload = buildPayload(dataList);
            if (!TextUtils.isEmpty(payload)) {
            }
            // the sent rows are deleted by their IDs once the server accepts them
            StringBuilder whereClause = new StringBuilder();
            // For record IDs 3, 7 and 9 this builds ID IN ( 3,7,9 ).
            whereClause.append("ID").append(" IN ( ");
            for (int i = 0; i < dataListSize; ++i) {
                EventRecord event = dataList.get(i);
                if (i != 0) {
                    whereClause.append(",");
                }
                whereClause.append(String.valueOf(event.getId()));
            }
            whereClause.append(" )");
            String where = whereClause.toString();
            if (StatConfig.debugEnabled) {
                ChannelLog.info("Channel_Provider", "sendData where:" + where);
            }
            String resp = ChannelHttpClient.sendData(context, payload);
            if (!TextUtils.isEmpty(resp)) {
                long serverTime = 0L;
                try {
                    JSONObject json = new JSONObject(resp);
                    String respStr = json.getString("content");
                    if (StatConfig.debugEnabled) {
                        ChannelLog.info("Channel_Provider", "sendData result:" + respStr);
                    }
                    if ("ok".equals(respStr)) {
                        res = true;
                        // The date is read only after ok; if it is missing the throw comes after
                        // res is set, so rows are still deleted but no time offset is stored.
                        serverTime = json.getLong("date");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (res) {
                        int count = EventStore.deleteEvents(context, where, null);
                        if (StatConfig.debugEnabled) {
                            ChannelLog.info("Channel_Provider", "sendData deleteSend num :" + count);
                        }
                        long localTime = System.currentTimeMillis();
                        // checkin_time advances only when this batch carried the checkin record,
                        // so a checkin that failed to send is rebuilt on the next pass.
                        if (behaviorPoint) {
                            EventStore.setFileData(context, "checkin_time", String.valueOf(localTime));
                        }
                        if (serverTime != 0) {
                            // Stores server minus local time; a server clock 1500 ms ahead stores
                            // 1500.
                            EventStore.setFileData(context, "sql_offset_time", String.valueOf(serverTime - localTime));
                        }
                    }
                }
            }
        }
        return res;
    }

    @SuppressLint("NewApi")
    private void broadcastData(String key) {
        // Delivered only to this app's package, and only after call_send_broadcast_enable.
        if (broadcastEnabled) {
            Intent intent = new Intent("com.calsario.channel.SDK_BROADCAST");
            intent.putExtra("KEY", key);
            intent.setPackage(getContext().getPackageName());
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * Collects a checkin record when due, the optional extra event and the stored events due by
     * server-adjusted time, then sends them in batches of under 128 KB of content and at most 512
     * records. Without network it sends nothing and sets networkWaiting so the receiver resends on
     * reconnect.
     */
    private boolean uploadEvents(Context context, EventRecord event) {
        boolean res = false;
        try {
            networkWaiting = false;
            if (ChannelUtils.isNetworkAvailable(context)) {
                if (StatConfig.debugEnabled) {
                    ChannelLog.info("Channel_Provider", "sendData .... ");
                }
                boolean hasCheckinRecord = false;
                List<EventRecord> dataList = new ArrayList<EventRecord>();
                long timeOffset = ChannelUtils.getTimeOffset(context);
                long localTime = System.currentTimeMillis() + timeOffset;
                //获取需要发送的数据
                List<EventRecord> eventList = EventStore.queryEvents(context, localTime, StatConfig.levelWeights[ChannelUtils.getNetworkType(context)]);
                if (eventList == null) {
                    eventList = new LinkedList<>();
                }
                /** 执行打点 **/
                long lastCheckinTime = ChannelUtils.toLong(EventStore.getFileData(context, "checkin_time"));
                long now = localTime;
                // A checkin is added when more than 6 hours (21600000 ms) have passed since the
                // last accepted one.
                if (now - lastCheckinTime > 6 * 60 * 60 * 1000L) {
                    String checkinKey = ChannelManager.getInstance().getCheckinKey(context);
                    // With no checkin key no record is added and checkin_time does not advance.
                    if (!TextUtils.isEmpty(checkinKey)) {
                        hasCheckinRecord = true;
                        EventRecord checkinRecord = new EventRecord();
                        checkinRecord.setEventType(4);
                        checkinRecord.setDate(System.currentTimeMillis() + timeOffset);
                        checkinRecord.setKey(checkinKey);
                        checkinRecord.setValue(Crypto.encrypt(String.valueOf(now)));
                        checkinRecord.setEventNet(ChannelUtils.getNetworkType(context));
                        dataList.add(checkinRecord);
                        broadcastData(checkinKey);
                    }
                }
                if (event != null) {
                    dataList.add(event);
                }
                // 发送所有数据
                if (eventList != null && eventList.size() > 0) {
                    int batchLength = 0;
                    int count = 0;
                    for (EventRecord e : eventList) {
                        batchLength += e.contentLength();
                        if (StatConfig.debugEnabled) {
                            ++count;
                            ChannelLog.verbose("Channel_Provider", "sendData list key:" + e.getKey() + " , " + e.getValue());
                        }
                        // batchLength already includes this record, so a record that would bring
                        // the total to 131072 bytes or more, or that arrives when 512 records are
                        // queued, closes the batch. The checkin and extra event count toward the
                        // 512 but not toward the size.
                        if (batchLength < 128 * 1024 && dataList.size() < 512) { // 128K
                            dataList.add(e);
                        } else {
                            if (StatConfig.debugEnabled) {
                                ChannelLog.info("Channel_Provider", "sendData num: " + dataList.size()
                                                + ", left num:" + (eventList.size() - count) + ", size:" + batchLength
                                );
                            }
                            // 发送剩余数据.
                            if (!sendBatch(context, now, hasCheckinRecord, dataList)) {
                                // A failed batch ends the pass; unsent stored rows stay in the
                                // table and are retried on a later pass.
                                return res;
                            }
                            // Only the first batch carries the checkin record, so only its success
                            // updates checkin_time.
                            hasCheckinRecord = false;
                            res = true;
                            dataList.clear();
                            res = true;
                            // The record that did not fit opens the next batch.
                            dataList.add(e);
                            // The running size restarts from this record alone.
                            batchLength = e.contentLength();
                        }
                    }
                }
                // 最后的cache
                if (dataList != null && dataList.size() > 0) {
                    // Sends the last partial batch, which is the only send when everything fits in
                    // one batch.
                    if (sendBatch(context, now, hasCheckinRecord, dataList)) {
                        dataList.clear();
                    }
                }
            } else {
                networkWaiting = true;
                if (StatConfig.debugEnabled) {
                    ChannelLog.info("Channel_Provider", "sendData fail, wait network to be conneted .... ");
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return res;
    }

    private boolean sendPendingEvents(Context context) {
        // Upload pass with no extra record.
        return uploadEvents(context, null);
    }

    /**
     * Takes a JSON body with config_ver and keys. The fetch time is stored before parsing, so even
     * an unparsable non-empty reply delays the next 24-hour due check. Parsed keys replace
     * configCache, and stored events whose value ChannelUtils.isKeyEnabled rejects are deleted.
     * Returns false for an empty or literal null body or on a parse error.
     */
    private boolean applyConfig(Context context, String key) {
        if (StatConfig.debugEnabled) {
            ChannelLog.debug("Channel_Provider", "config:" + key);
        }
        boolean hasAllKey = false;
        if (!TextUtils.isEmpty(key) && !"null".equals(key)) {
            try {
                EventStore.setFileData(context, "configResquestTime", String.valueOf(System.currentTimeMillis()));
                JSONObject jsonObject = new JSONObject(key);
                String config_ver = jsonObject.optString("config_ver");
                key = jsonObject.optString("keys");
                if (StatConfig.debugEnabled) {
                    ChannelLog.debug("Channel_Provider", "ver:" + config_ver);
                    ChannelLog.debug("Channel_Provider", "keys:" + key);
                }
                EventStore.setFileData(context, "sql_config_ver", config_ver);
                EventStore.setFileData(context, "sql_keys", key);
                configCache = ChannelUtils.parseKeys(key);
                for (Map.Entry pair : configCache.entrySet()) {
                    if (!ChannelUtils.isKeyEnabled((String) pair.getValue())) {
                        EventStore.deleteEventByKey(context, (String) pair.getKey());
                    }
                }
                hasAllKey = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hasAllKey;
    }

    /**
     * Concatenates one formatted entry per record in list order, each carrying the stored ext_key.
     */
    private String buildPayload(List<EventRecord> list) {
        StringBuilder stringBuilder = new StringBuilder();
        String extraKey = EventStore.getFileData(getContext(), "ext_key");
        for (EventRecord e : list) {
            stringBuilder.append(ChannelUtils.formatRecord(e.getEventNet(), e.getEventType(), e.getDate(), e.getKey(), e.getValue(), extraKey));
        }
        return stringBuilder.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Returns null when the URI does not match, the database is unavailable or the query
        // throws.
        int type = matchUriType(uri);
        Cursor cursor = null;
        if (type >= 0 && type <= tableNames.length) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db != null) {
                try {
                    cursor = db.query(tableNames[type], projection, selection,
                            selectionArgs, null, null, sortOrder);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Values carrying a call key are a command: they go to handleCallMethod, nothing is
        // written and null is returned.
        int matchType = matchUriType(uri);
        if (matchType >= 0 && matchType <= tableNames.length) {
            if (contentValues.containsKey("call")) {
                handleCallMethod(contentValues.getAsString("call"), null);
            } else {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                if (db != null) {
                    try {
                        if (matchType == 0) {
                            // Fixed on the first event insert and kept for the rest of the
                            // process.
                            if (sendBaseTime == 0) {
                                sendBaseTime = ChannelUtils.getTimeOffset(getContext()) + System.currentTimeMillis();
                            }
                            // A missing time value throws on unboxing; the catch absorbs it and no
                            // row is inserted.
                            long period = contentValues.getAsLong("time");
                            long calSendTime = 0;
                            long difx = 0;
                            if (period > 0) {
                                difx = Math.max(System.currentTimeMillis() - sendBaseTime, 0);
                                // Rounds up to the next period boundary after now, measured from
                                // sendBaseTime: base B, period 60000, now B+150000 gives
                                // (150000/60000 + 1)*60000 = 180000, so the send time is B+180000.
                                // A period of 0 or less stores 0.
                                difx = (difx / period + 1) * period;
                                calSendTime = sendBaseTime + difx;
                            }
                            ChannelLog.debug("Channel_Provider", "SHOULD_SEND_TIME period " + period + ",difx " + difx);
                            contentValues.put("shoudSendTime", calSendTime);
                        }
                        // Returns the table URI with the new row id appended, or null if the
                        // insert fails.
                        long rowId = db.insert(tableNames[matchType], "_id", contentValues);
                        if (rowId > 0) {
                            return uri.buildUpon().appendPath(String.valueOf(rowId)).build();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of deleted rows, or 0 on no match or error.
        int res = 0;
        int type = matchUriType(uri);
        if (type >= 0 && type <= tableNames.length) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db != null) {
                try {
                    res = db.delete(tableNames[type], selection, selectionArgs);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return res;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        // Returns the number of updated rows, or 0 on no match or error.
        int res = 0;
        int type = matchUriType(uri);
        if (type >= 0
                && type <= tableNames.length) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db != null) {
                try {
                    res = db.update(tableNames[type], contentValues, selection,
                            selectionArgs);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Accepts codes 0 to 3, though only 0 and 1 are registered; an unmatched URI or a matcher
     * exception yields -1.
     */
    private int matchUriType(Uri uri) {
        try {
            int type = uriMatcher.match(uri);
            if (type >= 0 && type < tableNames.length * 2) {
                return type;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return -1;
    }

    @Override
    @SuppressLint("NewApi")
    public Bundle call(String method, String arg, Bundle extras) {
        // The local handler runs first and super.call still runs; a local Bundle, produced only by
        // call_get_config_cache, takes precedence over the superclass result.
        Bundle localResult = handleCallMethod(method, arg);
        Bundle superResult = super.call(method, arg, extras);
        return (localResult != null) ? localResult : superResult;
    }

    /**
     * Maps method names to handler messages; most schedule a job 100 ms out and return null.
     * Config fetches are not posted while configDue is set, because the receiver will post one on
     * reconnect.
     */
    private Bundle handleCallMethod(String method, String arg) {
        if (StatConfig.debugEnabled) {
            ChannelLog.debug("Channel_Provider", "ChannelProvider callMethod:" + method);
        }
        if ("call_get_key_config".equals(method)) {
            if (!configDue) {
                sendDelayedMessage(300, 100);
            }
        } else if ("call_user_id".equals(method)) {
            sendDelayedMessage(400, 100);
        } else if ("call_appsflyer".equals(method)) {
            sendInstallOnce();
        } else if ("call_account_login".equals(method)) {
            handler.removeMessages(700);
            sendDelayedMessage(700, 100);
        } else if ("call_send_immediately".equals(method)) {
            sendDelayedMessage(900, 100);
        } else if ("call_get_config_cache".equals(method)) {
            // With a cached map the value for arg is returned, which may be null; without one a
            // config fetch is scheduled and null returned, so the caller has to ask again later.
            if (configCache != null) {
                String v = configCache.get(arg);
                Bundle b = new Bundle();
                b.putString("value", v);
                return b;
            } else {
                if (!configDue) {
                    sendDelayedMessage(300, 100);
                }
            }
        } else if ("call_send_broadcast_enable".equals(method)) {
            broadcastEnabled = true;
        } else if ("call_send_broadcast_disable".equals(method)) {
            broadcastEnabled = false;
        }
        return null;
    }

    private boolean sendAccountLogin(Context context, String type,
                                     String email, String phoneNumber, String facebookId,
                                     String facebookAccessToken, String gibId,
                                     String gameKey) {
        return ChannelHttpClient.sendAccountLogin(context, type, email,
                phoneNumber, facebookId, facebookAccessToken, gibId,
                gameKey);
    }

    /**
     * Schedules the first install-report attempt 10 seconds out unless one was already scheduled
     * in this process or the server confirmed the report earlier.
     */
    void sendInstallOnce() {
        int isSent = ChannelUtils.toInt(
                EventStore.getFileData(getContext(), "is_send_install")
        );
        if (!installSent && isSent != 1) {
            if (StatConfig.debugEnabled) {
                ChannelLog.verbose("Channel_Provider", "sendInstall.........");
            }
            installSent = true;
            sendDelayedMessage(500, 10000);
        }
    }

    @SuppressLint("NewApi")
    public void fetchAdInfo(final Context context) {
        AsyncTask task = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    AdvertisingHelper.AdvertisingInfo adInfo = AdvertisingHelper
                            .getAdvertisingInfo(context);
                    String id = adInfo.getAdvertisingId();
                    boolean optOutEnabled = adInfo.isOptOutEnabled();
                    int sett = optOutEnabled ? 1 : 0;
                    ChannelLog.debug("Channel_Provider",
                            "getAdInfo return in: " + System.currentTimeMillis());
                    if (StatConfig.debugEnabled) {
                        ChannelLog.verbose("Channel_Provider", "getAdInfo advertisingId:" + id);
                        ChannelLog.verbose("Channel_Provider", "getAdInfo optOutEnabled:" + sett);
                    }
                    ChannelManager.getInstance().setAdvertisingId(
                            context, id
                    );
                    ChannelManager.getInstance().setOptOutEnabled(
                            context, sett
                    );
                } catch (Exception ex) {
                    ChannelLog.warn("Channel_Provider",
                            "getAdInfo err:" + ex);
                    ChannelManager.getInstance().setOptOutEnabled(
                            context, -1);
                }
                return null;
            }
        };
        task.execute();
    }

    private class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            // Schema version 3; raising it runs onUpgrade for existing databases.
            super(context, "channelTable.db", null, 3);
            if (StatConfig.debugEnabled) {
                ChannelLog.debug("Channel_Provider", "ChannelProvider DBHelper new......");
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (StatConfig.debugEnabled) {
                ChannelLog.debug("Channel_Provider", "ChannelProvider DBHelper onCreate......");
            }
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int curVersion) {
            if (StatConfig.debugEnabled) {
                ChannelLog.debug("Channel_Provider",
                        "ChannelProvider DBHelper onUpgrade......"
                );
            }
            // Steps run in sequence: a version 1 database gets both columns, a version 2 database
            // only shoudSendTime.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE EventTable ADD COLUMN eventNet INT DEFAULT(0) ");
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE EventTable ADD COLUMN shoudSendTime INTEGER DEFAULT(0) ");
            }
        }

        private void createTables(SQLiteDatabase db) {
            createEventTable(db);
            createFileDataTable(db);
        }

        private void createEventTable(SQLiteDatabase db) {
            // New databases get every column here, so onUpgrade only runs for databases created at
            // version 1 or 2.
            db.execSQL("CREATE TABLE if NOT EXISTS EventTable (ID INTEGER PRIMARY KEY, eventNet INTEGER DEFAULT 0, eventType INTEGER DEFAULT 0, date INTEGER DEFAULT 0, shoudSendTime INTEGER DEFAULT 0, key TEXT, value TEXT, time INTEGER DEFAULT 0, net INTEGER DEFAULT 9, sendState INTEGER DEFAULT 0 )");
        }

        private void createFileDataTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS FileDataTable (_id INTEGER PRIMARY KEY, key TEXT, value TEXT )");
        }
    }
}
