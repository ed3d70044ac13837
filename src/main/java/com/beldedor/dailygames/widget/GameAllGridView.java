/*
 * Lists every cached game, five more per page, reusing GameGridView's click handling. The full
 * cache list is captured once at inflation. loadPage copies a growing prefix of it into the base
 * games list on the main thread. Clicking an item opens the game details screen with the icon and
 * caption as shared views.
 */
package com.beldedor.dailygames.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.beldedor.dailygames.adapter.GameListAdapter;
import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.ext.BackgroundExecutor;
import com.beldedor.dailygames.recyclerview.ListState;
import com.beldedor.dailygames.recyclerview.ListStateUpdater;
import com.beldedor.dailygames.util.ActivityLauncher;
import com.casual.gameday.R;

import java.util.List;

public class GameAllGridView extends GameGridView {

    List<GameData> allGames;

    public GameAllGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Read once here, so later cache refreshes are not seen by this view. It must be set
        // before the first loadPage call.
        allGames = CacheManager.getGameTotalData();
    }

    @Override
    protected RecyclerView.Adapter createAdapter(Context context) {
        // Must stay a GameListAdapter, because GameGridView.setupViews casts to it to register the
        // click listener.
        return new GameListAdapter(context, games, 7);
    }

    @Override
    protected void loadPage(int currentPage, int pageSize) {

        // Here an empty cache gives 0 pages, with no floor of 1. onLoadMore then ends at once,
        // since a loadedPages of 0 is not below 0.
        totalPages = (int)((allGames.size() - 0.5) / 5 + 1);
        final int count;
        // For example, 12 games on page 3 gives 15, which is capped to 12.
        if (currentPage*5 > allGames.size()) {
            count = allGames.size();
        }else {
            count = currentPage*5;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // games is the list the adapter was created with, so clearing and refilling
                        // it updates what the adapter shows. It is changed here on the main thread,
                        // where the list reads it.
                        games.clear();
                        for (int i=0; i<count;i++){
                            games.add(allGames.get(i));
                        }
                        // updateAdapter also derives currentPage from the new count, and that
                        // value drives the next onLoadMore.
                        updateAdapter(adapter, games);
                        ListStateUpdater.setState(recyclerView, ListState.LoadStatus.NORMAL);
                        hideRefreshing();
                    }
                });
            }
        },1000);
    }

    @Override
    public void onItemClick(View iconView, View capView, GameData game) {
        Activity host = (Activity) context;
        Pair icon = android.support.v4.util.Pair.create(iconView, context.getString(R.string.h_));
        Pair cap = android.support.v4.util.Pair.create(capView, context.getString(R.string.h9));
        Pair[] pairs = ActivityLauncher.toPairArray(icon,
                cap);
        // Passes "7" where GameGridView passes "8" for the same call.
        ActivityLauncher.startGameDetails(host, game.key, "7", pairs);
    }

}
