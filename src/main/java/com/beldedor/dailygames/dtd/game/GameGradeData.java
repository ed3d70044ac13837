/*
 * Serializable pair of grade and count, converted to and from a JSONObject under the keys of the
 * same names. When reading, missing keys become 0. When writing, a JSONException is printed and
 * the object built so far is returned.
 */
package com.beldedor.dailygames.dtd.game;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GameGradeData implements Serializable {

    public int grade; //打分等级
    public int count; //总人数

    public static GameGradeData fromJson(JSONObject jsonObject) {
        GameGradeData gameGradeData = new GameGradeData();
        gameGradeData.grade = jsonObject.optInt("grade");
        gameGradeData.count = jsonObject.optInt("count");
        return gameGradeData;
    }

    public static JSONObject toJson(GameGradeData obj) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("grade", obj.grade);
            jsonObject.put("count", obj.count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
