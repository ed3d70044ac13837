/*
 * Keeps itself as the SwipeRefreshLayout's only refresh listener and forwards pulls to a
 * separately stored user listener, which setOnRefreshListener replaces and detaching clears. It
 * also applies a fixed three-color spinner scheme and a 30dp spinner offset for refreshes started
 * in code.
 */
package com.beldedor.dailygames.widget;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import com.casual.gameday.R;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout.OnRefreshListener userRefreshListener;

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int[] colors = new int[]{R.color.d7, R.color.bj, R.color.n};

        setColorSchemeResources(colors);

        // super is called directly because the override below only stores the listener and never
        // registers it.
        super.setOnRefreshListener(this);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.userRefreshListener = listener;
    }

    public void showRefreshing() {
        // The spinner's end offset is 30dp in system density, for example 90px at density 3.
        setProgressViewOffset(false, 0, (int) (Resources.getSystem().getDisplayMetrics().density * 30));
        super.setRefreshing(true);
    }

    public void hideRefreshing() {
        super.setRefreshing(false);
    }

    public void stopRefreshing() {
        super.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        if (userRefreshListener != null) {
            userRefreshListener.onRefresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.userRefreshListener = null;
    }

}
