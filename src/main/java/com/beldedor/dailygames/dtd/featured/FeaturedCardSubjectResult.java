/*
 * Response holding one GameSubjectData, which contains its games, together with a total page
 * count, on top of BaseResult's status fields.
 */
package com.beldedor.dailygames.dtd.featured;

import com.beldedor.dailygames.response.BaseResult;
import com.beldedor.dailygames.dtd.game.GameSubjectData;

/**
 * @desc：卡片专题
 */

public class FeaturedCardSubjectResult extends BaseResult {
    public int totalPages;
    public GameSubjectData subject;
}
