package com.calsario.channel;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.beldedor.dailygames.network.NetworkUtils;
import com.beldedor.dailygames.util.FileUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the channel statistics: numbers, provider URIs, network state, the per-key config
 * and the upload format. No method throws; bad input gives the documented default.
 */
public class ChannelUtils {

    /**
     * Must match the provider authority in the manifest.
     */
    private static final String AUTHORITY = "com.casual.gameday.channel";

    /**
     * PackageInfo.versionCode of this app, or 0 when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same as getVersionCode.
     */
    public static int getAppVersionCode(Context context) {
        return getVersionCode(context);
    }

    /**
     * Text of the asset with that name, read as UTF-8, or null when it is absent or unreadable.
     */
    public static String readResource(String name, Resources resources) {
        try {
            return FileUtils.readStreamAsText(resources.getAssets().open(name), true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses a decimal int such as "12" or "-1"; null or garbage gives 0.
     */
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same as parseInt.
     */
    public static int toInt(String value) {
        return parseInt(value);
    }

    /**
     * Parses a decimal long; null or garbage gives 0.
     */
    public static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * The authority of ChannelProvider.
     */
    public static String getAuthority(Context context) {
        return AUTHORITY;
    }

    /**
     * content://&lt;authority&gt;/&lt;table&gt;, for "EventTable" or "FileDataTable".
     */
    public static Uri getTableUri(Context context, String table) {
        return Uri.parse("content://" + getAuthority(context) + "/" + table);
    }

    /**
     * Maps each event key of the config's "keys" object (given as JSON text) to that key's config
     * as JSON text. Null or bad input gives an empty map.
     */
    public static HashMap<String, String> parseKeys(String keys) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(keys);
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object value = json.opt(key);
                if (value instanceof JSONObject || value instanceof String) {
                    map.put(key, value.toString());
                }
            }
        } catch (Exception e) {
            // null or bad input: empty map
        }
        return map;
    }

    /**
     * Same as parseKeys.
     */
    public static Map<String, String> parseConfigMap(String keys) {
        return parseKeys(keys);
    }

    /**
     * The key's "enable" flag; a key without config is recorded.
     */
    public static boolean shouldRecord(JSONObject config) {
        return config == null || config.optBoolean("enable", true);
    }

    /**
     * Same as shouldRecord for config JSON text; null or bad text counts as enabled.
     */
    public static boolean isKeyEnabled(String config) {
        try {
            return shouldRecord(new JSONObject(config));
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The key's send period in ms, 0 (send now) when absent.
     */
    public static long getSendTime(JSONObject config) {
        return config == null ? 0L : config.optLong("sendTime", 0L);
    }

    /**
     * The key's required network weight, 9 (any network) when absent.
     */
    public static int getSendNet(JSONObject config) {
        return config == null ? 9 : config.optInt("net", 9);
    }

    /**
     * Server time minus local time in ms, as stored after the last accepted upload; 0 when unknown.
     */
    public static long getTimeOffset(Context context) {
        try {
            return toLong(EventStore.getFileData(context, "sql_offset_time"));
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    /**
     * Index into StatConfig.levelWeights: 0 none, 1 Wi-Fi, 2 2G, 3 3G, 4 4G. A connected network
     * of unknown kind gives 2.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return 0;
        }
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return 1;
        }
        if (type != ConnectivityManager.TYPE_MOBILE) {
            return 2;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 4;
            default:
                return 2;
        }
    }

    /**
     * A JSON array with one object per map; null values become JSON null, null keys are skipped.
     */
    public static String mapListToString(List<Map<String, String>> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (Map<String, String> map : list) {
                JSONObject json = new JSONObject();
                if (map != null) {
                    for (Map.Entry<String, String> e : map.entrySet()) {
                        if (e.getKey() != null) {
                            putQuietly(json, e.getKey(), e.getValue());
                        }
                    }
                }
                array.put(json);
            }
        }
        return array.toString();
    }

    /**
     * One upload record, {"net","type","date","key","value","ext"} followed by a newline.
     */
    public static String formatRecord(int net, int type, long date, String key, String value, String extKey) {
        JSONObject json = new JSONObject();
        putQuietly(json, "net", net);
        putQuietly(json, "type", type);
        putQuietly(json, "date", date);
        putQuietly(json, "key", key);
        putQuietly(json, "value", value);
        putQuietly(json, "ext", extKey);
        return json.toString() + "\n";
    }

    private static void putQuietly(JSONObject json, String name, Object value) {
        try {
            json.put(name, value == null ? JSONObject.NULL : value);
        } catch (Exception e) {
            // only non-finite numbers fail, and none are put here
        }
    }
}
