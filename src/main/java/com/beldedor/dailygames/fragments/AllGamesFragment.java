/*
 * Shows the game categories as swipeable pages. Cached categories are read on a background thread,
 * then handed to the main thread, which builds the pager adapter and tabs and applies any page
 * asked for in the launch arguments. A fetch through the service starts when the list is empty or
 * the cached time is more than a day old. Later writes of the category-time preference refill the
 * list in place, and scrolling tints the home screen's status bar from the adapter's colours.
 */
package com.beldedor.dailygames.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.beldedor.dailygames.adapter.CategoryPagerAdapter;
import com.beldedor.dailygames.app.AppContext;
import com.beldedor.dailygames.app.AppPreferences;
import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.entity.Category;
import com.beldedor.dailygames.ext.BackgroundExecutor;
import com.beldedor.dailygames.ext.DeviceUtils;
import com.beldedor.dailygames.home.HomePresenter;
import com.beldedor.dailygames.ui.HomeActivity;
import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.dailygames.util.TaskRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All games Fragment
 */
public class AllGamesFragment extends ViewPagerTabFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = AllGamesFragment.class.getSimpleName();
    public HashMap<String, Object> apiParams = new HashMap<>();

    private CategoryPagerAdapter mPagerAdapter;
    private List<Category> mCategoryList = new ArrayList<>();
    /**
     * Set in onDestroy so that preference callbacks arriving after destruction leave the list and
     * pager alone.
     */
    private boolean mIsDestroy;
    /**
     * Position last reported by onPageSelected; it stays -1 until a page is selected, so callers
     * of getSelectedIndex must handle -1.
     */
    private int mSelectedChild = -1;

    public static AllGamesFragment newInstance(Intent intent) {
        AllGamesFragment itemListFragment = new AllGamesFragment();
        if (intent != null) {
            itemListFragment.setArguments(intent.getExtras());
        }
        return itemListFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ViewPager raises a limit below 1 to 1, so one neighbour page is still kept; the
        // preference listener later widens the limit to the category count.
        mViewPager.setOffscreenPageLimit(0);
        apiParams.put("locale", DeviceUtils.getLocale(AppContext.getInstance()));
        apiParams.put("first", "0");
        // Lets onSharedPreferenceChanged receive the cache writes that reload the category list.
        CacheManager.registerListener(this);
        initData();
    }

    public int getSelectedIndex() {
        return mSelectedChild;
    }

    /**
     * Extras from a later intent go through the same page selection as the launch arguments; an
     * intent without extras does nothing.
     */
    public void onNewIntent(Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            onNewIntent(bundle);
        }
    }

    private void onNewIntent(final Bundle bundle) {
        int contentType = bundle.getInt("extra.CONTENT_TYPE", -1);
        // Only indexes inside the adapter are applied, so the default -1 and out-of-range values
        // are ignored; for example 2 with five categories selects the third page. mPagerAdapter is
        // created in the task posted by initData, so that task must have run first.
        if (contentType >= 0 && contentType < mPagerAdapter.getCount()) {
            mViewPager.setCurrentItem(contentType);
        }
    }

    private void initData() {
        // The cache is read off the main thread, and every list, adapter and pager change is
        // posted back to the main looper because views may only be touched there.
        BackgroundExecutor.execute(new TaskRunnable() {
            @Override
            public void run() {
                final List<Category> categories = CacheManager.getCategories();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new TaskRunnable() {
                    @Override
                    public void run() {
                        mCategoryList.clear();
                        mCategoryList.addAll(categories);
                        // Each load builds a new adapter over the shared mCategoryList, which the
                        // preference listener later refills in place.
                        mPagerAdapter = new CategoryPagerAdapter(mCategoryList);
                        mViewPager.setAdapter(mPagerAdapter);
                        setTabLayout(mViewPager);
                        // Launch arguments are applied after the adapter exists so that the
                        // requested index can be checked against its count.
                        final Bundle bundle = getArguments();
                        if (bundle != null) {
                            onNewIntent(bundle);
                        }
                    }
                });
            }
        });

        long dataCachedTime = AppPreferences.getCategoryCachedTime();
        // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, so a fetch starts when the list is empty
        // or the cached time is more than a day old.
        if (mCategoryList.isEmpty() || System.currentTimeMillis() - dataCachedTime > 1000 * 60 * 60 * 24) {
            getTabApi();
        }
    }

    @Override
    public void onDestroy() {
        mIsDestroy = true;
        super.onDestroy();
    }

    @Override
    protected void getTabApi() {
        AppUtils.startHolaService(getActivity(), "ACTION_GET_FEATURED_TAB");
    }

    @Override
    public void onPageSelected(int position) {
        mSelectedChild = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Skips until an adapter with pages exists and the fragment is attached; the cast assumes
        // the host is HomeActivity.
        if (mPagerAdapter == null || mPagerAdapter.getCount() == 0 || getActivity() == null) {
            return;
        }
        HomePresenter homePresenter = ((HomeActivity) getActivity()).getPresenter();
        if (homePresenter != null) {
            // The colour is recomputed on every scroll frame from the page and its fractional
            // offset.
            homePresenter.setStatusBarColor(mPagerAdapter.getBlendedColor(position, positionOffset));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the category-time key causes a reload; any other preference write is ignored.
        if (!"KEY_CATEGORY_DATA_TIME".equals(key)) {
            return;
        }
        if (mIsDestroy) {
            return;
        }
        mCategoryList.clear();
        mCategoryList.addAll(CacheManager.getCategories());
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyDataSetChanged();
        }
        // Raising the off-screen limit to the category count keeps every page built once it has
        // been created.
        mViewPager.setOffscreenPageLimit(mCategoryList.size());
    }
}
