/*
 * Detail record that adds head images, grades, friend data and video links. fromJson fills the
 * inherited fields through detailsFromJson and then reads headList, grades and videos.
 * friendAmount and friendNames are not read there, and toJson is inherited, so none of these extra
 * fields are written out.
 */
package com.beldedor.dailygames.dtd.game;

import com.beldedor.dailygames.ext.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameData extends GameDetailsData implements Serializable {
    public List<String> headList;
    public String grades;

    public boolean isNewGame() {
        // Null-safe: true only when newGame is exactly "1". Both "" and null give false.
        return "1".equals(newGame);
    }
    public int friendAmount; // 有几个朋友在玩
    public String friendNames;
    public List<String> videos;

    public static GameData fromJson(JSONObject obj) {
        GameData data = new GameData();
        detailsFromJson(data, obj);
        data.headList = JsonUtils.getStringList(obj, "headList");
        data.grades = obj.optString("grades");
        // A missing key leaves videos null, while an empty array gives an empty list.
        JSONArray array = obj.optJSONArray("videos");
        if (array != null) {
            int len = array.length();
            data.videos = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                data.videos.add(array.optString(i));
            }
        }

        return data;
    }
}
