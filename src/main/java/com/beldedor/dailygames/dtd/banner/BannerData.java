/*
 * Serializable banner record with an icon URL, action parameters, player ranking and tournament
 * fields, and the ACTION_ code constants. equals compares two banners by serializing both with
 * Gson and comparing the resulting JSON strings.
 */
package com.beldedor.dailygames.dtd.banner;

import com.google.gson.Gson;

import java.io.Serializable;

public class BannerData implements Serializable {

    public static final int ACTION_GAME = 1;
    public static final int ACTION_BOARD = 2;
    public static final int ACTION_SPECIAL_TOPIC = 3;
    public static final int ACTION_URL = 6;
    public static final int ACTION_MARKET = 7;
    public static final int ACTION_FACEBOOK = 8;
    public static final int ACTION_WEBVIEW = 9;

    public long id;
    public String iconUrl;
    public String actionParams;
    public int myRanking; //玩家横幅数据， 这个是排名
    public int tounamentId;//这个是目标比赛id
    public int playerCount;//这个是参赛人数
    public String bannerName;
    public int touchAction;//跳转类型
    public int type;

    @Override
    public boolean equals(Object obj) {
        // Equal only when every field Gson writes matches. For example, two banners with the same
        // id but different iconUrl are not equal. Fields that are null on both sides are left out
        // of both strings, so they still match.
        boolean eq = false;
        if (obj instanceof BannerData) {
            Gson gson = new Gson();
            String thisJson = gson.toJson(this);
            String otherJson = gson.toJson(obj);
            eq = thisJson.equals(otherJson);
        }
        return eq;
    }

}
