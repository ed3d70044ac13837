/*
 * Converts a topic record to and from a JSON string using the same seven keys in both directions,
 * so toJson output read back by fromJson restores the fields. Parsing uses the opt getters, which
 * makes only text that is not a JSON object cause fromJson to fail.
 */
package com.beldedor.dailygames.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CardSpecialTopic {

    public int id;
    public String subjectName; // 专题名字
    public String introduce; // 专题介绍
    public String iconUrl; // 专题icon链接
    public String bannerUrl; // 轮播图链接
    public String color;
    /**
     * Stored as a JSON long under the key expired; when that key is absent it reads back as 0.
     */
    public long expired;

    /**
     * Returns null for null, empty or malformed input. Keys missing from the JSON fall back to 0 or an empty
     * string rather than failing.
     */
    public static CardSpecialTopic fromJson(String entityJson) {
        CardSpecialTopic topic = null;
        if (!TextUtils.isEmpty(entityJson)) {
            try {
                // The instance exists before parsing starts, so the catch must reset topic to
                // null; otherwise malformed input would return a half-filled object.
                topic = new CardSpecialTopic();
                JSONObject object = new JSONObject(entityJson);
                topic.id = object.optInt("id");
                topic.subjectName = object.optString("subjectName");
                topic.introduce = object.optString("introduce");
                topic.iconUrl = object.optString("iconUrl");
                topic.bannerUrl = object.optString("bannerUrl");
                topic.color = object.optString("color");
                topic.expired = object.optLong("expired");
            } catch (JSONException e) {
                e.printStackTrace();
                topic = null;
            }
        }
        return topic;
    }

    /**
     * topic must not be null. In org.json, put with a null value drops the key, so a null string
     * field is left out and fromJson later reads it as an empty string.
     */
    public static <T> String toJson(CardSpecialTopic topic) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", topic.id);
            json.put("subjectName", topic.subjectName);
            json.put("introduce", topic.introduce);
            json.put("iconUrl", topic.iconUrl);
            json.put("bannerUrl", topic.bannerUrl);
            json.put("color", topic.color);
            json.put("expired", topic.expired);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

}
