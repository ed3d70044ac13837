/*
 * Inherits games, totalPages and latestGameData through NewGameListResult, so one response fills
 * both a game list and its list of categories.
 */
package com.beldedor.dailygames.dtd.game;

import com.beldedor.dailygames.entity.Category;

import java.util.List;

/**
 * 除了games，还包括cates字段
 */
public class AllGamesResult extends NewGameListResult {
    public List<Category> cates;
}
