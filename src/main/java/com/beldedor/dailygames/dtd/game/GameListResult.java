/*
 * Paged game list response. isNotGameEmpty and isEmpty are exact opposites, and both treat a null
 * list as empty.
 */
package com.beldedor.dailygames.dtd.game;

import com.beldedor.dailygames.response.BaseResult;

import java.util.List;

/**
 * @desc：游戏列表
 */

public class GameListResult extends BaseResult {

    public List<GameData> games;
    public int totalPages;

    public boolean isNotGameEmpty() {
        return games != null && !games.isEmpty();
    }

    public boolean isEmpty() {
        return games == null || games.isEmpty();
    }

}
