/*
 * Game list response that also carries latest-game data. getNewGamePublishTime returns its nt, or
 * 0 when that data is absent.
 */
package com.beldedor.dailygames.dtd.game;

/**
 * 除了games，还包括最新游戏信息latestGameData
 */
public class NewGameListResult extends GameListResult {
    public LatestGameData latestGameData;

    public long getNewGamePublishTime() {
        return latestGameData == null ? 0 : latestGameData.nt;
    }
}
