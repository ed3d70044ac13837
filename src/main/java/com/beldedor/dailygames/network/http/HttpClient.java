package com.beldedor.dailygames.network.http;

import com.beldedor.dailygames.ext.HttpUtils;
import com.beldedor.dailygames.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends params plus AppUtils.fillCommonParams. Every method returns the body only for status 200,
 * otherwise null, and never throws.
 */
public class HttpClient {
    /**
     * POSTs the params as a form.
     */
    public static String request(String url, HashMap<String, Object> params) {
        return send(url, params, true);
    }

    /**
     * GETs with the params, URL-encoded, as the query string.
     */
    public static String get(String url, HashMap<String, Object> params) {
        return send(url, params, false);
    }

    /**
     * Parses the {@link #get} body with Gson; null when there is no body or it is not valid JSON.
     */
    public static <T> T getObject(String url, HashMap<String, Object> params, Class<T> type) {
        String body = get(url, params);
        if (body == null) {
            return null;
        }
        try {
            return new Gson().fromJson(body, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private static String send(String url, HashMap<String, Object> params, boolean post) {
        try {
            HashMap<String, String> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                map.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            AppUtils.fillCommonParams(map);
            HttpUtils.RequestBuilder builder = HttpUtils.newRequest().url(url);
            HttpUtils.HttpResult result = post ? builder.setParams(map).post() : builder.setParams(true, map).execute();
            return result.code == 200 ? result.body : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
