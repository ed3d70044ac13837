/*
 * Holds one package's download bookkeeping and converts it to and from the JSON object stored in
 * the record file's games array.
 */
package com.beldedor.apkcache;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheRecord {

    public long createTime;//创建时间
    public int openTimes;
    public String packageName;//包名
    public String url;
    public String md5;
    public int state;//状态
    public long size;//大小

    /**
     * pkg, createtime, opentimes and state are required and throw JSONException when absent, while
     * url, md5 and size fall back to an empty string or 0. A null argument leaves every field
     * unchanged.
     */
    public void parseJson(JSONObject jobj) throws JSONException
    {
        if (jobj != null)
        {
            this.packageName = jobj.getString("pkg");
            this.url = jobj.optString("url");
            this.md5 = jobj.optString("md5");
            this.size = jobj.optLong("size");
            this.createTime = jobj.getLong("createtime");
            this.openTimes = jobj.getInt("opentimes");
            this.state = jobj.getInt("state");
        }
    }

    /**
     * Writes the same keys that parseJson reads, so a record keeps its values through a save and
     * load round trip.
     */
    public JSONObject toJson()
    {
        JSONObject jobj = new JSONObject();
        try
        {
            jobj.put("pkg", packageName);
            jobj.put("url", url);
            jobj.put("md5", md5);
            jobj.put("opentimes", openTimes);
            jobj.put("createtime", createTime);
            jobj.put("state", state);
            jobj.put("size", size);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jobj;
    }
}
