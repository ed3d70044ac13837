/*
 * Serializable description of one featured tab: an id, a cate number, title, color, banner image
 * URL and two text fields. The TYPE_ constants name the category kinds, running from -1 to 4.
 */
package com.beldedor.dailygames.dtd.featured;

import java.io.Serializable;

public class FeaturedCategory implements Serializable {
    public static final int TYPE_RECENT_GAME = -1;  // 最近游戏
      public static final int TYPE_RECOMMEND = 1; // 推荐游戏
    public static final int TYPE_HOT = 2;// 最热小游戏
    public static final int TYPE_FRIEND = 3; // 朋友在玩
     public static final int TYPE_SPECIAL_TOPIC = 4; // 卡片专题
    public int id;
    public int cate;
    public String title;
    public String color;
    public String bannerUrl;
    public String introduce;
    public String info;

}
