/*
 * Adds description, background image and background color to BaseGameData and extends both
 * conversions. toJson appends three keys to the base object, and detailsFromJson runs the base
 * reader before reading those keys. fromJson(String) and the one-argument detailsFromJson build a
 * plain GameDetailsData.
 */
package com.beldedor.dailygames.dtd.game;

import org.json.JSONException;
import org.json.JSONObject;

public class GameDetailsData extends BaseGameData {
    public String discription;
    public String bgImg;
    public String bgColor;

    @Override
    public JSONObject toJson() {
        JSONObject obj = super.toJson();
        // A null result from the base means a put failed there, so it is passed on unchanged.
        if (obj != null) {
            try {
                obj.put("discription", discription);
                obj.put("bgImg", bgImg);
                obj.put("bgColor", bgColor);
            } catch (JSONException e) {
                obj = null;
            }
        }
        return obj;
    }

    public static GameDetailsData fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // Malformed text is swallowed and null is returned.
            return detailsFromJson(obj);
        } catch (JSONException e) {
        }
        return null;
    }

    public static GameDetailsData detailsFromJson(JSONObject obj) {
        GameDetailsData data = new GameDetailsData();
        detailsFromJson(data, obj);
        return data;
    }

    /**
     * GameData calls this on its own instance, so every inherited field is read before the
     * subclass adds its fields.
     */
    public static void detailsFromJson(GameDetailsData data, JSONObject obj) {
        fromJson(data, obj);
        data.discription = obj.optString("discription");
        data.bgImg = obj.optString("bgImg");
        data.bgColor = obj.optString("bgColor");
    }

    public static final int VIDEO_TYPE_YOUTUBE = 1;
}
