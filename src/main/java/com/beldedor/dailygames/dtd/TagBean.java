/*
 * Holds a tag's id, name and color and converts them to and from a JSONObject under the keys
 * "tid", "name" and "color". When reading, a missing key gives 0 or an empty string. When writing,
 * a JSONException is printed and the object built so far is still returned.
 */
package com.beldedor.dailygames.dtd;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TagBean implements Serializable {

    public int tid;
    public String color;
    public String name;

    public static TagBean fromJson(JSONObject json) {
        TagBean data = new TagBean();
        data.tid = json.optInt("tid");
        data.name = json.optString("name");
        data.color = json.optString("color");
        return data;
    }

    public static JSONObject toJson(TagBean data) {
        JSONObject json = new JSONObject();
        try {
            json.put("tid", data.tid);
            json.put("name", data.name);
            json.put("color", data.color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
