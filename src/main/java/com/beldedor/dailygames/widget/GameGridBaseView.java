/*
 * Abstract base for pull-to-refresh game lists. It wires a RecyclerView with a wrapper adapter, a
 * load-more scroll listener, item spacing and a no-internet view, and leaves the actual page fill
 * to loadPage in subclasses. setParams or reload runs setupViews and then loadData. loadData
 * starts again from page 1 unless a load is running or the cache for cacheKey is less than a day
 * old. onLoadMore asks for the next page while pages remain. After filling a list, subclasses call
 * updateAdapter, which sets currentPage from the adapter's game count and posts
 * notifyDataSetChanged on the main-thread handler.
 */
package com.beldedor.dailygames.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.beldedor.dailygames.adapter.GameBaseAdapter;
import com.beldedor.dailygames.app.AppPreferences;
import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.ext.BackgroundExecutor;
import com.beldedor.dailygames.ext.ViewFinder;
import com.beldedor.dailygames.recyclerview.ListState;
import com.beldedor.dailygames.recyclerview.ListStateUpdater;
import com.beldedor.dailygames.recyclerview.LoadMoreScrollListener;
import com.beldedor.dailygames.recyclerview.WrapperAdapter;
import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.dailygames.util.TaskRunnable;
import com.casual.gameday.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class GameGridBaseView
        extends CustomSwipeRefreshLayout {
    public static final String TAG = GameGridBaseView.class.getSimpleName();

    /**
     * 当前正在显示的分组的编号，从1开始计数
     */
    protected int currentPage = 1;
    /**
     * 每页显示的游戏数量
     */
    protected int pageSize = 5;

    protected String category;
    /**
     * 页面可显示页数
     */
    protected int totalPages = 2;

    /**
     * 数据
     */
    protected List<GameData> games;

    /**
     * 游戏列表
     */
    protected RecyclerView recyclerView;

    /**
     * 游戏列表的适配器
     */
    protected RecyclerView.Adapter adapter;

    /**
     * SwipeRefresh Layout 原始的top值
     */
    private int initialTop = -1;

    /**
     * 游戏列表数据来源
     */
    protected String cacheKey;

    protected Context context;

    protected boolean reloading;
    /**
     * Main-looper handler used for adapter notifications. notifyAdapterDelayed clears everything
     * pending on it, so only the latest notify runs.
     */
    Handler handler;
    /**
     * Found in setupViews; subclasses show or hide it at the end of loadPage.
     */
    protected NotInternetView noInternetView;

    public GameGridBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        games = new ArrayList<>();
    }

    /**
     * Builds a new adapter and new listeners each time. loadData(false) then skips loading while
     * the cache is still fresh.
     */
    public void reload() {
        setupViews();
        loadData(false);
    }

    /**
     * cacheKey must be set before loadData, because isCacheExpired reads the stored time under
     * this key.
     */
    public void setParams(String sourceKey, String category) {
        this.cacheKey = sourceKey;
        this.category = category;
        setupViews();
        loadData(false);
    }

    //view 初始化
    protected void setupViews() {

        setOnRefreshListener(createRefreshListener());

        // A new adapter over the same games list replaces the old one on every setupViews call.
        adapter = createAdapter(context);
        recyclerView = (RecyclerView) ViewFinder.find(this, R.id.f_);

        WrapperAdapter wrapperAdapter = new WrapperAdapter(adapter);
        recyclerView.setAdapter(wrapperAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Clearing first keeps repeated setupViews calls from stacking scroll listeners.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(createScrollListener());
        // Each setupViews call adds one decoration, so removing index 0 keeps the count at one.
        if (recyclerView.getItemDecorationCount() > 0) recyclerView.removeItemDecorationAt(0);
        recyclerView.addItemDecoration(createItemDecoration());
        noInternetView = (NotInternetView) findViewById(R.id.fa);
        noInternetView.setButtonListener(new NotInternetView.ButtonListener() {
            @Override
            public void clickTryAgain() {
                noInternetView.setVisibility(GONE);
                AppUtils.startHolaService(context, "ACTION_GET_ALL_GAME_API");
            }
        });
        // The queued task holds the view only weakly, so it does not keep the view from being
        // collected.
        final WeakReference<GameGridBaseView> viewRef = new WeakReference<>(this);
        BackgroundExecutor.execute(new TaskRunnable() {
            @Override
            public void run() {
                if (viewRef != null) {
                    GameGridBaseView thisView = viewRef.get();
                    if (thisView != null) {
                        List<GameData> gameDatas = thisView.getGameDataFromTable();
                        // Only a non-null, non-empty result replaces games. With the base
                        // getGameDataFromTable, which returns null, nothing changes.
                        if (null != gameDatas && !gameDatas.isEmpty()) {
                            thisView.games = gameDatas;
                            thisView.updateAdapter(thisView.adapter, thisView.games);
                        }
                    }
                }
            }
        });

    }

    /**
     * Hook for subclasses: a null or empty result leaves games as it is.
     */
    protected List<GameData> getGameDataFromTable() {
        return null;
    }

    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull forces a load even when the cache is fresh.
                loadData(true);
            }
        };
    }

    protected LoadMoreScrollListener createScrollListener() {
        return new LoadMoreScrollListener() {

            // Pull-to-refresh stays on only while the list sits at its starting offset. initialTop
            // records the first child's top on the first scroll. If that was 10 px and scrolling
            // moves the child to -200, refresh turns off; back at 10 px it turns on again.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The top pixel offset of the first attached child, not an item position.
                int firstChildTop;
                if (recyclerView == null || recyclerView.getChildCount() == 0) {
                    firstChildTop = 0;
                } else {
                    firstChildTop = recyclerView.getChildAt(0)
                            .getTop();
                }

                if (!isRefreshBlocked()) {
                    if (initialTop == -1) {
                        initialTop = firstChildTop;
                    }

                    setEnabled(firstChildTop >= initialTop);
                }

                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onLoadMore(View loadingView) {
                super.onLoadMore(loadingView);
                // Ignores the request while a page load is still running.
                if (ListStateUpdater.getState(recyclerView) == ListState.LoadStatus.LOADING) {
                    return;
                }
                // Example: after 5 of 12 games, currentPage is 2, so loadedPages 1 < totalPages 3
                // and the next page loads. After all 12, currentPage is 4, loadedPages 3 is not
                // below 3, and the list ends.
                int loadedPages = currentPage - 1;

                if (loadedPages < totalPages) {
                    ListStateUpdater.setState(getContext(), recyclerView, pageSize, ListState.LoadStatus.LOADING, null);
                    loadNextPage();
                } else {
                    ListStateUpdater.setState(getContext(), recyclerView, pageSize, ListState.LoadStatus.END, null);
                }
            }
        };
    }

    /**
     * Subclasses return true to stop scrolling from switching refresh on and off.
     */
    protected boolean isRefreshBlocked() {
        return false;
    }

    /**
     * Stale once more than 86400000 ms (24 hours) have passed since the stored time.
     */
    protected boolean isCacheExpired() {
        final long cachedTime = AppPreferences.getGameCachedTime(cacheKey);
        // 缓存有效期为一天
        return System.currentTimeMillis() - cachedTime >
                86400000L;
    }

    // 创建列表分割线
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // Gives the first item 10 dp above it and every item 8 dp below it.
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                if (parent.getChildPosition(view) == 0) {
                    outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                            metrics);
                }
                outRect.bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                        metrics);
            }
        };
    }

    protected abstract RecyclerView.Adapter createAdapter(Context context);

    /**
     * Does nothing until setupViews has found the list.
     */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    /**
     * Skipped when a load is running, or when the load is not forced and the cache is fresh. The
     * skipped path still calls stopRefreshing, so a pull gesture's indicator is cleared. Only a
     * non-forced load shows the indicator itself; a forced one comes from the pull listener.
     */
    private void loadData(boolean forceRefresh) {
        boolean cancelled = false;
        ListState.LoadStatus listState = ListStateUpdater.getState(recyclerView);

        if ((listState == ListState.LoadStatus.LOADING)
                || (!forceRefresh && !isCacheExpired())) {
            cancelled = true;
        } else {
            if (!forceRefresh) {
                showRefreshing();
            }

            // Going back to page 1 makes loadPage refill the list from the start.
            currentPage = 1;
            reloading = true;
            // LOADING is set before loadPage so that loadData and onLoadMore return early until
            // the subclass sets NORMAL.
            ListStateUpdater.setState(getContext(), recyclerView, pageSize,
                    ListState.LoadStatus.LOADING, null, false);
            loadPage(currentPage, pageSize);
        }

        if (cancelled) {
            stopRefreshing();
        }
    }

    /**
     * Uses currentPage as updateAdapter last set it, which is already the next page.
     */
    private void loadNextPage() {
        loadPage(currentPage, pageSize);
    }

    protected abstract void loadPage(int currentPage, int pageSize);

    protected void updateAdapter(RecyclerView.Adapter adapter, List<GameData> games) {
        // Adapters that are not GameBaseAdapter are left alone, and currentPage is not touched.
        if (adapter == null || !(adapter instanceof GameBaseAdapter)) {
            return;
        }

        GameBaseAdapter gameBaseAdapter = (GameBaseAdapter) adapter;
        gameBaseAdapter.setGames(games);

        int gameCount = gameBaseAdapter.getGameCount();
        // The next page is count / pageSize + 1, plus 1 more when a page is partly filled. For
        // example, 10 games gives 3, and 12 games gives 2 + 1 + 1 = 4.
        int nextPage = gameCount / pageSize + 1;
        nextPage = nextPage +((gameCount % pageSize == 0) ? 0 : 1);

        currentPage = nextPage;
        refreshAdapter(adapter);
    }

    void refreshAdapter(final RecyclerView.Adapter adapter) {
        notifyAdapterDelayed(adapter, 0);
    }

    void notifyAdapterDelayed(final RecyclerView.Adapter adapter, final long delay) {
        // Drops every pending post on this handler, not only earlier notifies.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // RecyclerView throws if notified while computing layout, so the notify is posted
                // again with the same delay until layout is done.
                if (recyclerView.isComputingLayout()) {
                    notifyAdapterDelayed(adapter, delay);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }, delay);
    }
}
