/*
 * Plain holder, not Serializable, whose nt value NewGameListResult reads as the publish time.
 */
package com.beldedor.dailygames.dtd.game;

public class LatestGameData {
    /**
     * 最新游戏名字
     */
    public String name;

    /**
     * 最新游戏id
     */
    public int id;

    /**
     * 标签颜色值
     */
    public String color;

    /**
     * 发布时间
     */
    public long nt;
}
