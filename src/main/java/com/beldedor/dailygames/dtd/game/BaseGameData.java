/*
 * Serializable record of one game's catalog fields that converts to and from org.json objects.
 * toJson writes each field under a key of the same name and returns null if any put fails.
 * toJsonString turns that result into text. fromJson(String) parses text and returns null on
 * malformed input. The two-argument fromJson fills an existing instance, so subclasses can reuse
 * it before reading their own fields, and the one-argument form builds a plain BaseGameData.
 * Missing keys become empty strings or 0, except pop_hour, which becomes 18. updateTime is
 * transient and neither conversion touches it.
 */
package com.beldedor.dailygames.dtd.game;

import android.support.annotation.CallSuper;

import com.beldedor.dailygames.ext.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseGameData implements Serializable {
    public String vid;
    public String name;
    public String key;
    /**
     * fromJson casts optInt to a byte, so values outside -128..127 wrap. For example, 200 is read
     * as -56.
     */
    public byte type;
    public String version;
    public String icon;
    public String horizontal;
    public String brief;
    public String players;
    public String resUrl;
    public String md5;
    public List<String> tags;
    public long size;
    public String newGame;
    public String pkg;
    public String net;
    public List<String> loadTips;
    public List<String> launchers;
    public String processBack;
    public List<String> previews;
    public String pop_date;
    public String editor;
    public String avatar;
    public String editor_words;
    public String notify;
    public List<Integer> tabs;
    public int pop_hour;
    /**
     * Left out of Java serialization, and neither toJson nor fromJson reads or writes it.
     */
    public transient long updateTime;

    /**
     * Declared final, so subclasses change the output only by overriding toJson. It returns null
     * whenever toJson does.
     */
    public final String toJsonString() {
        JSONObject obj = toJson();
        return obj != null ? obj.toString() : null;
    }

    /**
     * Overrides must call super so the base keys are present. GameDetailsData does this and then
     * appends its own three keys.
     */
    @CallSuper
    public JSONObject toJson() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            // In org.json, putting a null value removes the key, so null string fields are left
            // out and come back as empty strings from fromJson.
            obj.put("vid", vid);
            obj.put("name", name);
            obj.put("key", key);
            obj.put("type", type);
            obj.put("version", version);
            obj.put("icon", icon);
            obj.put("horizontal", horizontal);
            obj.put("brief", brief);
            obj.put("players", players);
            obj.put("resUrl", resUrl);
            obj.put("md5", md5);
            // Both a null list and an empty list leave the key out. fromJson then leaves tags
            // untouched, so an empty list read back into a new object comes back as null.
            if (tags != null && !tags.isEmpty()) {
                int len = tags.size();
                JSONArray array = new JSONArray();
                for (int i = 0; i < len; i++) {
                    array.put(tags.get(i));
                }
                obj.put("tags", array);
            }
            obj.put("size", size);
            obj.put("newGame", newGame);
            obj.put("pkg", pkg);
            obj.put("net", net);
            JsonUtils.putStringList(obj, "loadTips", loadTips);
            JsonUtils.putStringList(obj, "launchers", launchers);
            obj.put("processBack", processBack);
            JsonUtils.putStringList(obj, "previews", previews);
            obj.put("pop_date", pop_date);
            obj.put("editor", editor);
            obj.put("avatar", avatar);
            obj.put("editor_words", editor_words);
            obj.put("notify", notify);
            JsonUtils.putIntegerList(obj, "tabs", tabs);
            obj.put("pop_hour", pop_hour);
        } catch (JSONException e) {
            obj = null;
        }
        return obj;
    }

    public static BaseGameData fromJson(String json) {
        try {
            // Malformed text is swallowed and null is returned. The result is always a plain
            // BaseGameData, never a subclass.
            JSONObject obj = new JSONObject(json);
            return fromJson(obj);
        } catch (JSONException e) {
        }
        return null;
    }


    /**
     * Assigns every field from obj except tags, which changes only when "tags" is an array. An
     * instance that is reused therefore keeps its old tags when the key is absent.
     */
    public static void fromJson(BaseGameData data, JSONObject obj) {
        data.vid = obj.optString("vid");
        data.name = obj.optString("name");
        data.key = obj.optString("key");
        data.type = (byte) obj.optInt("type");
        data.version = obj.optString("version");
        data.icon = obj.optString("icon");
        data.horizontal = obj.optString("horizontal");
        data.brief = obj.optString("brief");
        data.players = obj.optString("players");
        data.resUrl = obj.optString("resUrl");
        data.md5 = obj.optString("md5");
        JSONArray array = obj.optJSONArray("tags");
        if (array != null) {
            int len = array.length();
            data.tags = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                data.tags.add(array.optString(i));
            }
        }
        data.size = obj.optLong("size");
        data.newGame = obj.optString("newGame");
        data.pkg = obj.optString("pkg");
        data.net = obj.optString("net");
        data.loadTips = JsonUtils.getStringList(obj, "loadTips");
        data.launchers = JsonUtils.getStringList(obj, "launchers");
        data.processBack = obj.optString("processBack");
        data.previews = JsonUtils.getStringList(obj, "previews");
        data.pop_date = obj.optString("pop_date");
        data.editor = obj.optString("editor");
        data.avatar = obj.optString("avatar");
        data.editor_words = obj.optString("editor_words");
        data.notify = obj.optString("notify");
        data.tabs = JsonUtils.getIntegerList(obj, "tabs");
        // Unlike the other int fields, which default to 0, a missing or non-numeric pop_hour
        // becomes 18.
        data.pop_hour = obj.optInt("pop_hour", 18);
    }

    public static BaseGameData fromJson(JSONObject obj) {
        BaseGameData data = new BaseGameData();
        fromJson(data, obj);
        return data;
    }
}
