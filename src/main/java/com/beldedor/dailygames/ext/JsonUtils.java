/*
 * Moves string and integer lists into and out of a named JSONArray on a JSONObject. The put
 * methods add nothing for a null or empty list. The get methods return null when the key is
 * missing or is not an array, so an empty list that is written out reads back as null.
 */
package com.beldedor.dailygames.ext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * 保存字符串列表到JsonObject的字符串JsonArray。
     */
    public static void putStringList(JSONObject json, String name, List<String> values) throws JSONException {
        if (values == null || values.isEmpty()) {
            return;
        }
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        json.put(name, array);
    }

    /**
     * 保存整型列表到JsonObject的整型JsonArray。
     */
    public static void putIntegerList(JSONObject json, String name, List<Integer> values) throws JSONException {
        if (values == null || values.isEmpty()) {
            return;
        }
        JSONArray array = new JSONArray();
        for (Integer value : values) {
            array.put(value);
        }
        json.put(name, array);
    }

    /**
     * 获取字符串列表
     */
    public static List<String> getStringList(JSONObject json, String name) {
        List<String> result = null;
        JSONArray array = json.optJSONArray(name);
        if (array != null) {
            int count = array.length();
            result = new ArrayList<>();
            for (int i = 0; i < count; ++i) {
                // optString turns each element into text, so numbers come back as strings instead
                // of being skipped.
                result.add(array.optString(i));
            }
        }
        return result;
    }

    /**
     * 获取整型列表
     */
    public static List<Integer> getIntegerList(JSONObject json, String name) {
        List<Integer> result = null;
        JSONArray array = json.optJSONArray(name);
        if (array != null) {
            int count = array.length();
            result = new ArrayList<>();
            for (int i = 0; i < count; ++i) {
                // Elements that cannot be read as an int become 0, which keeps the list the same
                // length as the array.
                result.add(array.optInt(i));
            }
        }
        return result;
    }

}
