/*
 * Base for the tabbed home fragments. It inflates a pager together with a failure view and
 * registers itself for the pager's page changes. Subclasses implement getTabApi and override the
 * empty page callbacks. The failure view's retry button hides the view and calls getTabApi again,
 * and setTabLayout hands the pager to the host's tab setup when the host is a HomeActivity.
 */
package com.beldedor.dailygames.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldedor.dailygames.ext.ViewFinder;
import com.beldedor.dailygames.ui.HomeActivity;
import com.beldedor.dailygames.widget.NotInternetView;
import com.casual.gameday.R;

/**
 * base Fragment of  featured and game Category
 */
public abstract class ViewPagerTabFragment extends LeakFreeFragment implements ViewPager.OnPageChangeListener {

    protected ViewPager mViewPager;
    protected NotInternetView mFailLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container no view is returned, and mViewPager and mFailLayout are left
        // unset.
        if (container == null) {
            return null;
        }
        View rootView = ViewFinder.inflate(inflater, R.layout.ax, container, false);
        mViewPager = (ViewPager) ViewFinder.findView(rootView, R.id.fj);
        mViewPager.addOnPageChangeListener(this);
        mFailLayout = (NotInternetView) ViewFinder.findView(rootView, R.id.fa);
        mFailLayout.setButtonListener(new NotInternetView.ButtonListener() {
            @Override
            public void clickTryAgain() {
                mFailLayout.setVisibility(View.GONE);
                getTabApi();
            }
        });
        return rootView;
    }

    protected abstract void getTabApi();

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void setTabLayout(ViewPager viewPager) {
        Activity homeActivity = getActivity();
        // Does nothing when the fragment is detached or hosted by any activity other than
        // HomeActivity.
        if (homeActivity != null && (homeActivity instanceof HomeActivity)) {
            ((HomeActivity) homeActivity).setupTabs(viewPager);
        }
    }
}
