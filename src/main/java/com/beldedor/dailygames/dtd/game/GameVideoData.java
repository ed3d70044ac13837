/*
 * Serializable video entry holding a videoCate number and a URL, converted to and from a
 * JSONObject under the keys of the same names. When reading, missing keys give 0 and an empty
 * string. When writing, a JSONException is printed and the partial object is still returned.
 */
package com.beldedor.dailygames.dtd.game;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GameVideoData implements Serializable {

    public int videoCate; //视频类型
    public String videoUrl; //视频url

    public static GameVideoData fromJson(JSONObject jsonObject) {
        GameVideoData videoData = new GameVideoData();
        videoData.videoCate = jsonObject.optInt("videoCate");
        videoData.videoUrl = jsonObject.optString("videoUrl");
        return videoData;
    }

    public static JSONObject toJson(GameVideoData obj) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("videoCate", obj.videoCate);
            jsonObject.put("videoUrl", obj.videoUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
