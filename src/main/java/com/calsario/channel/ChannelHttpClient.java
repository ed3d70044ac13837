package com.calsario.channel;

import android.content.Context;
import android.text.TextUtils;

import com.beldedor.dailygames.ext.HttpUtils;
import com.beldedor.dailygames.ext.SystemUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Blocking calls to the statistics endpoints, made on the "channelSDK" thread. Each returns the
 * reply body only on status 200, and null otherwise. Ids are read from the FileDataTable store.
 */
class ChannelHttpClient {

    private static final String BASE_URL = "http://api.example/api/stat/";

    /**
     * GET config: the per-key config reply, or null.
     */
    public static String fetchConfig(Context context, String productId, String channelId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("productId", productId);
        params.put("channelId", channelId);
        params.put("versionCode", getVersionCode(context));
        // GET params go into the query string, so they are URL-encoded here.
        return bodyOf(HttpUtils.newRequest().url(BASE_URL + "config").setParams(true, params).execute());
    }

    /**
     * POST user: the user-id reply, or null.
     */
    public static String fetchDeviceConfig(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("productId", EventStore.getFileData(context, "prodouctId"));
        params.put("channelId", EventStore.getFileData(context, "channelId"));
        params.put("androidId", SystemUtils.getAndroidId(context));
        params.put("versionCode", getVersionCode(context));
        params.put("advertisingId", EventStore.getFileData(context, "advertising_id"));
        return post("user", params);
    }

    /**
     * POST install: "ok" when the server took the install report, else another text or null.
     */
    public static String sendAppsflyer(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("productId", EventStore.getFileData(context, "prodouctId"));
        params.put("channelId", EventStore.getFileData(context, "channelId"));
        params.put("promotionId", EventStore.getFileData(context, "promotion_id"));
        params.put("promotionChannel", EventStore.getFileData(context, "promotion_channel"));
        params.put("pid", EventStore.getFileData(context, "pid_c"));
        params.put("referrer", EventStore.getFileData(context, "receive_reffer"));
        params.put("advertisingId", EventStore.getFileData(context, "advertising_id"));
        params.put("versionCode", getVersionCode(context));
        params.put("userId", EventStore.getFileData(context, "userId"));
        return post("install", params);
    }

    /**
     * POST data: uploads the concatenated records; the reply, or null on failure.
     */
    public static String sendData(Context context, String payload) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", payload);
        params.put("productId", EventStore.getFileData(context, "prodouctId"));
        params.put("channelId", EventStore.getFileData(context, "channelId"));
        params.put("userId", EventStore.getFileData(context, "userId"));
        return post("data", params);
    }

    /**
     * POST login: true when the server replies {"success":true}.
     */
    public static boolean sendAccountLogin(Context context, String type, String email, String phone,
                                           String facebookId, String facebookAccessToken,
                                           String gibId, String gameKey) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        params.put("email", email);
        params.put("phone", phone);
        params.put("facebookId", facebookId);
        params.put("facebookAccessToken", facebookAccessToken);
        params.put("gibId", gibId);
        params.put("gameKey", gameKey);
        String body = post("login", params);
        if (TextUtils.isEmpty(body)) {
            return false;
        }
        try {
            return new JSONObject(body).optBoolean("success", false);
        } catch (Exception e) {
            return false;
        }
    }

    private static String post(String path, Map<String, String> params) {
        return bodyOf(HttpUtils.newRequest().url(BASE_URL + path).setParams(params).post());
    }

    private static String bodyOf(HttpUtils.HttpResult result) {
        return result != null && result.code == 200 ? result.body : null;
    }

    private static String getVersionCode(Context context) {
        String stored = EventStore.getFileData(context, "version_code");
        return TextUtils.isEmpty(stored) ? String.valueOf(ChannelUtils.getVersionCode(context)) : stored;
    }
}
