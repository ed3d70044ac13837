/*
 * Grid of recently played games, read once from CacheManager at construction and shown in pages of
 * five through the base view's paging hooks. loadPage rebuilds displayedGames from the first
 * page×5 entries on the main thread, hands them to the adapter, switches the empty view between
 * NO_DATA and HIDE, and resets the list state and refresh indicator. Pull-to-refresh is switched
 * off for this view.
 */
package com.beldedor.dailygames.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.beldedor.dailygames.adapter.GameFooterAdapter;
import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.ext.BackgroundExecutor;
import com.beldedor.dailygames.ext.ViewFinder;
import com.beldedor.dailygames.recyclerview.ListState;
import com.beldedor.dailygames.recyclerview.ListStateUpdater;
import com.casual.gameday.R;

import java.util.ArrayList;
import java.util.List;

public class RecentGameView extends GameGridBaseView {
    public List<GameData> allGames;
    public List<GameData> displayedGames = new ArrayList<>();
    EmptyView emptyView;

    public RecentGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        allGames = CacheManager.getRecentGames();
        // Equals the number of five-item pages rounded up: 12 games give 11.5/5 + 1 = 3.3, cast to
        // 3; 5 give 1.9, cast to 1; 0 give 0.9, cast to 0.
        totalPages = (int) ((allGames.size() - 0.5) / 5.0 + 1.0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        emptyView = (EmptyView) ViewFinder.findView(this, R.id.ic);
        // Starts hidden so nothing shows until the first loadPage decides between the list and
        // NO_DATA.
        emptyView.setState(EmptyView.State.HIDE);
    }

    @Override
    protected RecyclerView.Adapter createAdapter(Context context) {
        return new GameFooterAdapter(context, games, 3, false);
    }

    @Override
    protected void loadPage(int page, int pageSize) {
        // Loading is cumulative: page 2 with 12 games shows the first 10, and page 3 is capped at
        // all 12.
        final int count = page * 5 > allGames.size() ? allGames.size() : page * 5;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Handler mainThread = new Handler(Looper.getMainLooper());
                // List, view and list-state changes are posted to the main thread.
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is rebuilt from the start on each load rather than appended to,
                        // so repeated pages never duplicate entries.
                        displayedGames.clear();
                        for (int i = 0; i < count; ++i) {
                            displayedGames.add(allGames.get(i));
                        }
                        updateAdapter(adapter, displayedGames);
                        // With no recent games count is 0, so the empty view switches to NO_DATA.
                        if (count == 0) {
                            emptyView.setState(EmptyView.State.NO_DATA);
                        } else {
                            emptyView.setState(EmptyView.State.HIDE);
                        }
                        ListStateUpdater.setState(recyclerView, ListState.LoadStatus.NORMAL);
                        hideRefreshing();
                    }
                });
            }
        }, 1000l);

    }

    @Override
    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        // Disables this view and returns no listener; isRefreshBlocked below also reports true, so
        // refresh stays off.
        setEnabled(false);
        return null;
    }

    @Override
    protected boolean isRefreshBlocked() {
        return true;
    }
}
