/*
 * Pages games from the cache under cacheKey, five more per page, and opens a game's details when
 * it is clicked. After the base wiring, setupViews fetches cachedGames again and registers this
 * view as the adapter's click listener. loadPage copies a growing prefix into games on the main
 * thread, and shows the no-internet view only when nothing at all is cached. Clicks launch the
 * details screen with the icon and caption passed as shared views.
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

public class GameGridView extends GameGridBaseView implements GameListAdapter.ItemClickListener {

    List<GameData> cachedGames;

    public GameGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // Fetched again on every setupViews call, so reload and setParams see the current cache
        // before loadData calls loadPage.
        cachedGames = CacheManager.queryGames(0, cacheKey, 1);
        if (adapter != null) {
            // The cast needs createAdapter to return a GameListAdapter, in subclasses too.
            GameListAdapter listAdapter = (GameListAdapter) adapter;
            listAdapter.setItemClickListener(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected RecyclerView.Adapter createAdapter(Context context) {
        return new GameListAdapter(context, games, 8);
    }

    @Override
    protected void loadPage(int currentPage, int pageSize) {

        // An empty cache gives 0 pages here. updateAdapter then sets currentPage to 0 / 5 + 1 = 1,
        // so onLoadMore sees a loadedPages of 0, which is not below 0, and marks the list END.
        totalPages = (int)((cachedGames.size() - 0.5) / 5 + 1);
        final int count;
        if (currentPage*5 > cachedGames.size()) {
            count = cachedGames.size();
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
                        // The adapter's list is changed on the main thread, where the list reads it.
                        games.clear();
                        for (int i=0; i<count;i++){
                            games.add(cachedGames.get(i));
                        }
                        updateAdapter(adapter, games);
                        // The no-internet view appears only when this list and the whole game
                        // cache are both empty.
                        if (count==0&&CacheManager.getGameTotalData().isEmpty()){
                            noInternetView.setVisibility(VISIBLE);
                        }else {
                            noInternetView.setVisibility(GONE);
                        }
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
        // Each view is paired with a name string from resources, and the pairs go to
        // startGameDetails together.
        android.support.v4.util.Pair icon = android.support.v4.util.Pair.create(iconView, context.getString(R.string.h_));
        android.support.v4.util.Pair cap = android.support.v4.util.Pair.create(capView,  context.getString(R.string.h9));
        Pair[] pairs = ActivityLauncher.toPairArray(icon,
                cap);
        // Passes "8" where GameAllGridView passes "7".
        ActivityLauncher.startGameDetails(host, game.key, "8", pairs);
    }
}
