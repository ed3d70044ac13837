/*
 * Response that carries the list of FeaturedCategory tabs on top of BaseResult's status fields.
 */
package com.beldedor.dailygames.dtd.featured;

import com.beldedor.dailygames.response.BaseResult;

import java.util.List;

/**
 * @desc：精选游戏tab列表
 */

public class FeaturedTabListResult extends BaseResult {

    public List<FeaturedCategory> tabs;
}
