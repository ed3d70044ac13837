/*
 * Shows the featured tabs, parsed from a cached JSON string, in a pager and keeps them in step
 * with cache preference writes. It also drives the home screen's status-bar colour and action
 * button as the user swipes. initData registers for preference changes, builds the adapter and
 * tabs from the cache, requests fresh data when the cache is empty or expired, then moves to any
 * category named in the launch arguments. Preference callbacks swap in new tab data, show the
 * failure view when a fetch fails with nothing cached, and set the play-demo flag from the current
 * page.
 */
package com.beldedor.dailygames.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.beldedor.dailygames.adapter.FeaturedPagerAdapter;
import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.dtd.featured.FeaturedCategory;
import com.beldedor.dailygames.dtd.featured.FeaturedTabListResult;
import com.beldedor.dailygames.home.HomePresenter;
import com.beldedor.dailygames.ui.HomeActivity;
import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.dailygames.widget.DailyRecommendView;
import com.beldedor.dailygames.widget.GameGridBaseView;
import com.google.gson.Gson;

import java.util.List;

/**
 * Home recommend Fragment
 */
public class FeaturedFragment extends ViewPagerTabFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = FeaturedFragment.class.getSimpleName();

    private FeaturedPagerAdapter mFeaturedPagerAdapter;
    private List<FeaturedCategory> mFeaturedCategoryList;

    public static FeaturedFragment newInstance(Intent intent) {
        FeaturedFragment itemListFragment = new FeaturedFragment();
        if (intent != null) {
            itemListFragment.setArguments(intent.getExtras());
        }
        return itemListFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
    }

    @Override
    public void onDestroyView() {
        // Registered again by initData when the view is created anew.
        CacheManager.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    private void initData() {
        CacheManager.registerListener(this);
        mFeaturedCategoryList = getFeaturedCategory();
        mFeaturedPagerAdapter = new FeaturedPagerAdapter(mFeaturedCategoryList);
        mViewPager.setAdapter(mFeaturedPagerAdapter);
        setTabLayout(mViewPager);
        boolean isCacheEmpty = mFeaturedCategoryList == null || mFeaturedCategoryList.isEmpty();
        if (!isCacheEmpty) {
            // When tabs are cached, every page is kept built and the status bar takes the first
            // tab's colour at offset 0 before any scroll callback arrives.
            mViewPager.setOffscreenPageLimit(mFeaturedCategoryList.size());
            ((HomeActivity) getActivity()).getPresenter().setStatusBarColor(mFeaturedPagerAdapter.getBlendedColor(0, 0.0f));
        }

        long dataCachedTime = CacheManager.getStore().getFeaturedTabTime();
        // A fetch starts when nothing is cached or when AppUtils.isExpired reports the stored
        // featured-tab time as expired.
        if (isCacheEmpty || AppUtils.isExpired(dataCachedTime, 0L)) {
            getTabApi();
        }

        // Arguments are applied last because onNewIntent searches mFeaturedCategoryList, which
        // must already be set.
        final Bundle bundle = getArguments();
        if (bundle != null) {
            onNewIntent(bundle);
        }
    }

    @Override
    protected void getTabApi() {
        AppUtils.startHolaService(getActivity(), "ACTION_GET_FEATURED_TAB");
        // The all-games request is added only when no total game data is cached.
        if (CacheManager.getGameTotalData() == null || CacheManager.getGameTotalData().isEmpty()) {
            AppUtils.startHolaService(getActivity(), "ACTION_GET_ALL_GAME_API");
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mFeaturedPagerAdapter == null || mFeaturedPagerAdapter.getCount() == 0 || getActivity() == null) {
            return;
        }
        HomePresenter presenter = ((HomeActivity) getActivity()).getPresenter();
        if (presenter != null) {
            presenter.setStatusBarColor(mFeaturedPagerAdapter.getBlendedColor(position, positionOffset));

            // Only the first page allows the play demo and may show the action button; any other
            // page turns both off.
            if (position == 0) {
                CacheManager.setCanShowPlayDemo(true);
                // When the first child is a DailyRecommendView with no game, the button is hidden.
                // Otherwise it fades as the page is dragged away; for example an offset of 0.25
                // gives an alpha of 0.75.
                if (mViewPager.getChildAt(0) != null && mViewPager.getChildAt(0) instanceof DailyRecommendView) {
                    DailyRecommendView recommendView = (DailyRecommendView) mViewPager.getChildAt(0);

                    if (recommendView.game == null) {
                        ((HomeActivity) getActivity()).actionButton.setVisibility(View.GONE);
                    } else {
                        ((HomeActivity) getActivity()).actionButton.setVisibility(View.VISIBLE);
                        ((HomeActivity) getActivity()).actionButton.setAlpha(1f - positionOffset);
                    }
                } else {
                    ((HomeActivity) getActivity()).actionButton.setVisibility(View.VISIBLE);
                    ((HomeActivity) getActivity()).actionButton.setAlpha(1f - positionOffset);
                }
            } else {
                CacheManager.setCanShowPlayDemo(false);
                ((HomeActivity) getActivity()).actionButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Static so the cached tabs can be read without an instance. It returns null when nothing is
     * cached, when Gson yields null or when the result has no tabs, so callers must check for null
     * as well as for empty. Malformed JSON makes Gson throw JsonSyntaxException, which is not
     * caught here.
     */
    public static List<FeaturedCategory> getFeaturedCategory() {
        String cacheJson = CacheManager.getStore().getFeaturedTab();
        List<FeaturedCategory> categories = null;
        if (!TextUtils.isEmpty(cacheJson)) {
            final FeaturedTabListResult tabListResult = new Gson().fromJson(cacheJson, FeaturedTabListResult.class);
            categories = tabListResult == null ? null : tabListResult.tabs;
        }
        return categories;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // New tab data hides the failure view and reuses the existing adapter; if the parse gives
        // null, the old tabs stay on screen.
        if ("KEY_FEATURED_TAB_DATA".equals(key)) {
            mFailLayout.setVisibility(View.GONE);
            mFeaturedCategoryList = getFeaturedCategory();
            if (mFeaturedCategoryList != null && mFeaturedPagerAdapter != null) {
                mFeaturedPagerAdapter.setCategories(mFeaturedCategoryList);
                mFeaturedPagerAdapter.notifyDataSetChanged();
                mViewPager.setOffscreenPageLimit(mFeaturedCategoryList.size());
            }
        } else if ("KEY_FEATURED_TAB_FAILED".equals(key)) {
            // The failure view appears only when no cached tabs exist, so a failed refresh over
            // good cached data keeps the tabs visible.
            if (getFeaturedCategory() == null) {
                mFailLayout.setVisibility(View.VISIBLE);
                ((HomeActivity) getActivity()).actionButton.setVisibility(View.GONE);
            }
        } else if ("KEY_GAME_CACHED_TOTAL_DATA_TIME".equals(key)) {
            // When total game data arrives, the play-demo flag is derived again from the current
            // page, following the same rule as onPageScrolled.
            if (mViewPager.getCurrentItem() == 0) {
                CacheManager.setCanShowPlayDemo(true);
            } else {
                CacheManager.setCanShowPlayDemo(false);
            }
        }
    }


    public void onNewIntent(Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            onNewIntent(bundle);
        }
    }

    private void onNewIntent(final Bundle bundle) {
        // The default of -2 means no category was requested; -1 and above are matched against each
        // tab's cate value.
        int cate = bundle.getInt("extra.CONTENT_TYPE", -2);
        if (cate < -1 || mFeaturedCategoryList == null) {
            return;
        }
        int loop = 0;
        // Linear search in which loop tracks the page index of the first tab whose cate matches;
        // for example cate 5 on the third tab selects page 2. With no match the page is left
        // unchanged.
        for (FeaturedCategory category : mFeaturedCategoryList) {
            if (category.cate == cate) {
                mViewPager.setCurrentItem(loop);
                setTabLayout(mViewPager);
                View viewChild = mViewPager.getChildAt(loop);
                if (viewChild instanceof GameGridBaseView) {
                    final GameGridBaseView gridView = (GameGridBaseView) viewChild;
                    gridView.scrollToPosition(0); //按标签跳转到列表
                }
                break;
            }
            loop++;
        }
    }
}
