package com.beldedor.dailygames.dtd.game;

import com.beldedor.dailygames.response.BaseResult;

/**
 * Single game payload; game stays null unless the response fills it.
 */
public class GameDetailResult extends BaseResult {
    public GameData game;
}
