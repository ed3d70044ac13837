/*
 * Keeps one shared store of product, channel, user, promotion and device identifiers, and queues
 * analytics events onto a background thread. Each getter returns its cached field when it is
 * non-empty and otherwise reads the value from EventStore's key-value file data; the setters write
 * both the field and the store. onEvent and onEventMap post work to a single "ChannelS" looper
 * thread. That work fetches the per-key config, asks ChannelUtils.shouldRecord whether to keep the
 * event, encodes the value with Crypto and inserts it through EventStore.insertEvent. Requests to
 * the content provider are sent as inserts of a "call" row into FileDataTable.
 */
package com.calsario.channel;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ChannelManager {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static ChannelManager instance;
    /**
     * In-memory copies of values persisted under the file-data keys "prodouctId", "channelId" and
     * "userId"; an empty field makes the matching getter go back to the store.
     */
    private String productId, channelId, userId;
    /**
     * Cached copies of the values stored under "promotion_channel", "promotion_id" and
     * "checkin_key".
     */
    private String promotionChannel, promotionId, checkinKey;
    private String advertisingId;
    /**
     * getOptOutEnabled overwrites this from the store on every call, so the initial value is only
     * seen before the first read.
     */
    private int optOutEnabled = -2;
    /**
     * Zero means not yet loaded; getVersionCode treats 0 as unset and reloads.
     */
    private int versionCode;
    /**
     * Refreshed from the stored "is_promotion_package" entry each time isPromotionPackage(context)
     * runs.
     */
    private boolean isPromotionPackage = false;
    /**
     * One looper thread, so posted runnables run one at a time in post order. Whichever of init,
     * postEvent, postEventList or getUserId runs first creates it.
     */
    private Handler handler = null;

    /**
     * productId and channelId must be non-null, because the setters call equals on them. The
     * provider inserts below run on the calling thread, not on the handler thread.
     */
    public void init(Context context, String productId, String channelId, int versionCode) {
        ChannelLog.verbose("Channel_ChannelS","init.....");

        if (handler == null) {
            HandlerThread thread = new HandlerThread("ChannelS");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        setProductId(context, productId);
        setChannelId(context, channelId);
        setVersionCode(context, versionCode);
        String tempUserId = EventStore.getFileData(context, "userId");
        // getFileData returns null when no row exists, so a user id is requested only when none
        // has been stored yet.
        if (TextUtils.isEmpty(tempUserId)) {
            insertCallRecord(context, "call_user_id");
        }
        // The key config request is sent on every init, whether or not a user id exists.
        insertCallRecord(context, "call_get_key_config");
    }

    /**
     * getCheckinKey prefers this cached value and reads the store only while the field is empty.
     */
    public void setCheckinKey(Context context, String checkinKey) {
        this.checkinKey = checkinKey;
        EventStore.setFileData(context, "checkin_key", checkinKey);
    }

    public void setDebugMode(boolean enabled) {
        // Read before the debug and verbose logging in postEvent, postEventList and most
        // EventStore methods.
        StatConfig.debugEnabled = enabled;
    }

    void setUserId(Context context, String userId) {
        this.userId = userId;
        EventStore.setFileData(context, "userId", userId);
    }

    /**
     * Reads the bundled "hola.conf" resource as JSON whose "pinfo" field holds a second JSON
     * document as a string. For example, {"pinfo":"{\"productId\":\"p1\",\"isPromotion\":true}"}
     * sets the product id to p1, marks a promotion package and leaves the channel unchanged. A
     * parse error is printed and swallowed, and any values already applied stay in place.
     */
    public void loadConfig(Context context) {
        String config = ChannelUtils.readResource("hola.conf", context.getResources());
        if (TextUtils.isEmpty(config)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(config);
            String pinfo = jsonObject.optString("pinfo");
            if (!TextUtils.isEmpty(pinfo)) {
                jsonObject = new JSONObject(pinfo);
                String productId = jsonObject.optString("productId");
                // Empty or absent fields are skipped, so the values from init or the store are
                // kept.
                if (!TextUtils.isEmpty(productId)) {
                    setProductId(context, productId);
                }
                String channel = jsonObject.optString("channelId");
                if (!TextUtils.isEmpty(channel)) {
                    setChannelId(context, channel);
                }
                // optBoolean returns false when the key is absent, so the promotion state is
                // always rewritten. A package stored as promotion switches to non-promotion and
                // fires the D1 event.
                boolean isPromotion = jsonObject.optBoolean("isPromotion");
                setPromotionPackage(context, isPromotion);

                String promotionId = jsonObject.optString("promotionKey");
                if (!TextUtils.isEmpty(promotionId)) {
                    setPromotionId(context, promotionId);
                }
                String promotionChannel = jsonObject.optString("promotionSubC");
                if (!TextUtils.isEmpty(promotionChannel)) {
                    setPromotionChannel(context, promotionChannel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only when the value changes. Passing 0 while the cache is still 0 writes nothing.
     */
    private void setVersionCode(Context context, int versionCode) {
        if (versionCode != this.versionCode) {
            this.versionCode = versionCode;
            EventStore.setFileData(context, "version_code", String.valueOf(versionCode));
        }
    }

    /**
     * Resolution order: the cached non-zero field, then the stored "version_code" string, then the
     * installed package's version from ChannelUtils. If parsing yields 0, the next call repeats
     * the lookup.
     */
    public int getVersionCode(Context context) {
        if (versionCode != 0) {
            return versionCode;
        }
        String versionCodeStr = EventStore.getFileData(context, "version_code");
        if (!TextUtils.isEmpty(versionCodeStr)) {
            versionCode = ChannelUtils.parseInt(versionCodeStr);
        } else {
            versionCode = ChannelUtils.getAppVersionCode(context);
        }
        return versionCode;
    }

    private void setProductId(Context context, String productId) {
        // Skips the store write when the value is unchanged. The key "prodouctId" must match the
        // one read in getProductId.
        if (!productId.equals(this.productId)) {
            this.productId = productId;
            EventStore.setFileData(context, "prodouctId", productId);
        }
    }

    public String getProductId(Context context) {
        if (!TextUtils.isEmpty(productId)) {
            return productId;
        }
        // Returns the store's answer as is: null when no row exists, "" if the read failed.
        productId = EventStore.getFileData(context, "prodouctId");
        return productId;
    }

    private void setChannelId(Context context, String channelId) {
        // Same write-if-changed rule as setProductId; channelId must be non-null.
        if (!channelId.equals(this.channelId)) {
            this.channelId = channelId;
            EventStore.setFileData(context, "channelId", channelId);
        }
    }

    /**
     * Asks the content provider to perform an action by inserting a row whose "call" column names
     * it, such as "call_user_id".
     */
    private void insertCallRecord(Context context, String action) {
        ContentValues values = new ContentValues();
        values.put("call", action);
        context.getContentResolver().insert(
                ChannelUtils.getTableUri(context, "FileDataTable"),
                values);
    }

    /**
     * Unlike the other getters, this reads the store on every call and prefers it over the field.
     * The field is returned only when the store has no non-empty value.
     */
    String getChannelId(Context context) {
        String tempChannelId = EventStore.getFileData(context, "channelId");
        if (!TextUtils.isEmpty(tempChannelId)) {
            channelId = tempChannelId;
        }
        return channelId;
    }

    public static ChannelManager getInstance() {
        if (instance == null) {
            instance = new ChannelManager();
        }
        return instance;
    }

    public void onEvent(final Context context, final String key, final String value) {
        // Type 4 events. The call returns before the event is stored, and failures are only
        // printed on the worker thread.
        postEvent(context, key, value, 4);
    }

    /**
     * Shared worker path for single-value events. The timestamp is taken when the runnable runs,
     * so a backlog on the handler delays it.
     */
    private void postEvent(final Context context, final String key, final String value, final int type) {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("ChannelS");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (StatConfig.debugEnabled) {
                        ChannelLog.debug("Channel_ChannelS", "onEvent:" + key + "," + value + "," + type);
                    }
                    if (!TextUtils.isEmpty(key)) {
                        String eventConfigJson = null;
                        // ContentResolver.call needs API 11 (HONEYCOMB). Older devices parse the
                        // stored "sql_keys" entry into a map and look the key up directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            Bundle result = context.getContentResolver().call(ChannelUtils.getTableUri(context, "FileDataTable"),
                                    "call_get_config_cache", key, null);
                            if (result != null) {
                                eventConfigJson = result.getString("value");
                            }
                        } else {
                            eventConfigJson = ChannelUtils.parseConfigMap(EventStore.getFileData(context, "sql_keys")).get(key);
                        }
                        JSONObject json = null;
                        // A key with no config reaches shouldRecord as null, and that method
                        // decides whether unconfigured keys are recorded.
                        if (eventConfigJson != null) {
                            json = new JSONObject(eventConfigJson);
                        }
                        if (ChannelUtils.shouldRecord(json)) {
                            final long resend = ChannelUtils.getSendTime(json);
                            final int net = ChannelUtils.getSendNet(json);
                            // Shifts the device clock by the stored offset; for example, now =
                            // 1,000,000 with an offset of -500 records date 999,500.
                            long delta = ChannelUtils.getTimeOffset(context);
                            long date = System.currentTimeMillis() + delta;
                            // An empty or null value is stored as "" without encoding.
                            String v = "";
                            if (!TextUtils.isEmpty(value)) {
                                v = Crypto.encode(value);
                            }
                            EventStore.insertEvent(context, date, key, v, resend, type, net);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Wraps one map in a list so it is sent through the list path as a type 5 event.
     */
    public void onEventMap(final Context context, final String key, Map<String, String> map) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        list.add(map);
        postEventList(context, key, list);
    }

    /**
     * Same flow as postEvent, but the value is the serialized map list and the type is fixed at 5.
     * The map list is read later, on the worker thread.
     */
    public void postEventList(final Context context, final String key, final List<Map<String, String>> eventList) {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("ChannelS");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An empty key drops the event silently, without touching the provider.
                if (!TextUtils.isEmpty(key)) {
                    long delta = ChannelUtils.getTimeOffset(context);
                    // Like postEvent, the time is read on the worker thread rather than when the
                    // event was posted.
                    long processTime = System.currentTimeMillis();
                    try {
                        long date = processTime + delta;
                        String eventConfigJson = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            Bundle result = context.getContentResolver().call(ChannelUtils.getTableUri(context, "FileDataTable"),
                                    "call_get_config_cache", key, null);
                            if (result != null) {
                                eventConfigJson = result.getString("value");
                            }
                        } else {
                            eventConfigJson = ChannelUtils.parseConfigMap(EventStore.getFileData(context, "sql_keys")).get(key);
                        }
                        JSONObject json = null;
                        if (eventConfigJson != null) {
                            json = new JSONObject(eventConfigJson);
                        }
                        if (ChannelUtils.shouldRecord(json)) {
                            long resend = ChannelUtils.getSendTime(json);
                            int net = ChannelUtils.getSendNet(json);
                            String value = ChannelUtils.mapListToString(eventList);
                            if (StatConfig.debugEnabled) {
                                ChannelLog.debug("Channel_ChannelS", "onEvent:" + key + "," + value + ",5");
                            }
                            String v = "";
                            if (!TextUtils.isEmpty(value)) {
                                v = Crypto.encode(value);
                            }
                            EventStore.insertEvent(context, date, key, v, resend, 5, net);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Returns immediately. When nothing is stored, it posts a user id request and returns the
     * store's empty answer, null or "". Callers must ask again later to get the id.
     */
    public String getUserId(final Context context) {
        if (!TextUtils.isEmpty(userId)) {
            return userId;
        }
        userId = EventStore.getFileData(context, "userId");
        if (TextUtils.isEmpty(userId)) {
            if (handler == null) {
                HandlerThread thread = new HandlerThread("ChannelS");
                thread.start();
                handler = new Handler(thread.getLooper());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    insertCallRecord(context, "call_user_id");
                }
            });
        }
        return userId;
    }

    /**
     * Cached field first, then the stored "checkin_key"; null when neither exists.
     */
    String getCheckinKey(final Context context) {
        if (!TextUtils.isEmpty(checkinKey)) {
            return checkinKey;
        }
        checkinKey = EventStore.getFileData(context, "checkin_key");
        return checkinKey;
    }

    /**
     * Persists under "advertising_id", which getAdvertisingId reads back while its field is empty.
     */
    void setAdvertisingId(Context context, String advertisingId) {
        this.advertisingId = advertisingId;
        EventStore.setFileData(context, "advertising_id", advertisingId);
    }

    public String getAdvertisingId(Context context) {
        if (!TextUtils.isEmpty(advertisingId)) {
            return advertisingId;
        }
        advertisingId = EventStore.getFileData(context, "advertising_id");
        return advertisingId;
    }

    /**
     * Stored as a decimal string; getOptOutEnabled parses it back.
     */
    void setOptOutEnabled(Context context, int enabled) {
        optOutEnabled = enabled;

        EventStore.setFileData(context, "optoutenabled", String.valueOf(enabled));
    }

    /**
     * Always reads the store, so a value set in another process is seen. What a missing entry
     * parses to is decided by ChannelUtils.parseInt.
     */
    int getOptOutEnabled(Context context) {
        optOutEnabled = ChannelUtils.parseInt(EventStore.getFileData(context, "optoutenabled"));
        return optOutEnabled;
    }

    private void setPromotionChannel(Context context, String promotionChannel) {
        this.promotionChannel = promotionChannel;
        EventStore.setFileData(context, "promotion_channel", promotionChannel);
    }

    public String getPromotionChannel(Context context) {
        if (!TextUtils.isEmpty(promotionChannel)) {
            return promotionChannel;
        }
        promotionChannel = EventStore.getFileData(context, "promotion_channel");
        return promotionChannel;
    }

    private void setPromotionId(Context context, String promotionId) {
        this.promotionId = promotionId;
        EventStore.setFileData(context, "promotion_id", promotionId);
    }

    public String getPromotionId(Context context) {
        if (!TextUtils.isEmpty(promotionId)) {
            return promotionId;
        }
        promotionId = EventStore.getFileData(context, "promotion_id");
        return promotionId;
    }

    /**
     * Compares against the persisted state, not the field. When a stored promotion package becomes
     * non-promotion, it fires a D1 event whose value is the promotion id and the second comma
     * field of the pid. For example, pid "a,b,c" gives "<promotionId>_b", and the default "unknow"
     * gives "<promotionId>_". It then persists "1" or "0" and, for promotion packages, requests
     * "call_appsflyer" on every call.
     */
    private void setPromotionPackage(Context context, boolean isPromotion) {
        if (isPromotionPackage(context) && !isPromotion) {
            String pid = getPid(context);
            String[] values = pid.split(",");
            String channel = "";
            if (values.length >= 2) {
                channel = values[1];
            }
            onEvent(context, "D1", getPromotionId(context) + "_" + channel);
        }
        this.isPromotionPackage = isPromotion;
        EventStore.setFileData(context, "is_promotion_package", isPromotion ? "1" : "0");

        // The field was assigned just above, so this tests the new value.
        if (isPromotionPackage) {
            insertCallRecord(context, "call_appsflyer");
        }
    }


    boolean isPromotionPackage(Context context) {
        // Only the stored text "1" counts as true; anything else, including a missing entry, is
        // false.
        isPromotionPackage = ChannelUtils.parseInt(EventStore.getFileData(context, "is_promotion_package")) == 1;
        return isPromotionPackage;
    }

    /**
     * val must be non-null. The test is an exact, case-sensitive match, and both "(not set)" and
     * its form-encoded "(not+set)" count.
     */
    static boolean isGooglePlaySource(String val) {
        if (val.equals("google-play") || val.equals("(not set)") || val.equals("(not+set)")) {
            return true;
        }
        return false;
    }

    /**
     * The two "not set" spellings also satisfy isGooglePlaySource, so such a value matches both
     * tests.
     */
    static boolean isOrganicSource(String val) {
        if (val.equals("organic") || val.equals("(not set)") || val.equals("(not+set)")) {
            return true;
        }

        return false;
    }

    /**
     * Returns the stored "pid_c" value, URL-decoded with the single-argument URLDecoder.decode,
     * which uses the platform default charset. Falls back to "unknow" when the value is missing or
     * empty, or when decoding throws.
     */
    public String getPid(Context context) {
        String pid = "unknow";
        try {
            String storedPid = EventStore.getFileData(context, "pid_c");
            if (!TextUtils.isEmpty(storedPid)) {
                pid = URLDecoder.decode(storedPid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pid;
    }

}
