/*
 * Response that carries a list of BannerData on top of BaseResult's success flag, status code and
 * message.
 */
package com.beldedor.dailygames.dtd.banner;

import com.beldedor.dailygames.response.BaseResult;

import java.util.List;

/**
 * @desc：轮播图
 */

public class BannerListResult extends BaseResult {

    public List<BannerData> banners;
}
