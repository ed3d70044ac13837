/*
 * Shows the games of one featured category under a banner image, an intro text and a background in
 * the category's color. setCardSpecialTopic stores the category and fetches its full game list
 * from CacheManager. The base setupViews builds the list, and then the banner is painted. loadPage
 * copies a growing prefix of the category list into displayedGames and hands it to the adapter.
 * When the cached-data time preference changes, the category list is fetched again and the view
 * reloads. setCardSpecialTopic has to run before setupViews or loadPage, because both read
 * featuredCategory and categoryGames.
 */
package com.beldedor.dailygames.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldedor.dailygames.adapter.GameCardAdapter;
import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.dtd.featured.FeaturedCategory;
import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.entity.CardSpecialTopic;
import com.beldedor.dailygames.ext.BackgroundExecutor;
import com.beldedor.dailygames.ext.ViewFinder;
import com.beldedor.dailygames.recyclerview.ListState;
import com.beldedor.dailygames.recyclerview.ListStateUpdater;
import com.bumptech.glide.DrawableTypeRequest;
import com.casual.gameday.R;

import java.util.ArrayList;
import java.util.List;

public class FeaturedSpecialTopicGameView extends GameGridBaseView implements SharedPreferences.OnSharedPreferenceChangeListener{

    public List<GameData> categoryGames;
    private CardSpecialTopic topic;
    public List<GameData> displayedGames = new ArrayList<>();
    /**
     * Static, so one value is shared by every instance. getItemOffsets sets it to 8 or 138 each
     * time the first item is measured, so it holds whatever the last measured view needed.
     */
    private static int bannerTopMargin = 138;
    FeaturedCategory featuredCategory;
    private WebImageView bannerImage;
    private TextView introText;
    /**
     * Passed to Color.parseColor in updateBanner, which throws IllegalArgumentException for a
     * string it cannot parse.
     */
    public String color;
    private ViewGroup container;
    private int categoryId;

    public FeaturedSpecialTopicGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered from construction on, so any cache time change reaches
        // onSharedPreferenceChanged even before setCardSpecialTopic has run.
        CacheManager.registerListener(this);
    }

    public void setCardSpecialTopic(FeaturedCategory category) {
        this.featuredCategory = category;
        this.categoryId = category.id;
        this.color = category.color;
        // categoryGames is the full list for the category. loadPage copies a prefix of it into
        // displayedGames.
        this.categoryGames = CacheManager.queryGames(category.id, null, 0);
    }

    @Override
    protected RecyclerView.Adapter createAdapter(Context context) {
        // The adapter is built over the base class's games list, but loadPage later gives it
        // displayedGames through updateAdapter's setGames call.
        return new GameCardAdapter(context, games, 16);
    }

    /**
     * Everything shown is read from featuredCategory and color. The image request is sent even
     * when the URL is empty, and the view is then hidden.
     */
    private void updateBanner(CardSpecialTopic topic) {
        container.setBackgroundColor(Color.parseColor(color));
        DrawableTypeRequest<String> request = bannerImage
                .getDrawableRequestManager()
                .load(this.featuredCategory.bannerUrl);
        request.centerCrop();
        bannerImage.loadRequest(request);
        introText.setText(this.featuredCategory.introduce);
        if (TextUtils.isEmpty(featuredCategory.bannerUrl)) {
            bannerImage.setVisibility(GONE);
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        updateBanner(topic);
    }

    @Override
    public void onFinishInflate() {
        // These views must be found before setupViews runs, because updateBanner writes to all
        // three of them.
        container = (ViewGroup) ViewFinder.find(this, R.id.fb);
        bannerImage = (WebImageView) ViewFinder.find(this, R.id.fc);
        introText = (TextView) ViewFinder.find(this, R.id.fd);
        super.onFinishInflate();
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // The first item is pushed below the banner: 138 dp when there is a banner image
                // and 8 dp when there is none. At a density of 2.0, 138 dp becomes 276 px.
                if (parent.getChildPosition(view) == 0) {
                    if (TextUtils.isEmpty(featuredCategory.bannerUrl)) {
                        bannerTopMargin = 8;
                    } else {
                        bannerTopMargin = 138;
                    }
                    outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            bannerTopMargin,
                            metrics);
                }
                outRect.bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                        metrics);
            }
        };
    }

    @Override
    protected void loadPage(int currentPage, int pageSize) {
        // This counts pages of 5 and rounds up, e.g. 12 games gives (11.5 / 5) + 1 = 3.3, so 3
        // pages. 10 games gives 2.9, so 2 pages. 0 games gives 0.9, so 0 pages, which the next
        // check raises to 1.
        totalPages = (int)((categoryGames.size() - 0.5) / 5 + 1);
        if (totalPages == 0){
            totalPages = 1;
        }
        final int count;
        // The count grows by 5 per page and is capped at the list size, e.g. page 1 gives 5, and
        // page 3 of 12 games gives 15, capped to 12.
        if (currentPage*5 > categoryGames.size()) {
            count = categoryGames.size();
        }else {
            count = currentPage*5;
        }
        // count was taken from this list; a cache refresh may replace categoryGames before the load runs.
        final List<GameData> source = categoryGames;
        // The background task does no work of its own; it only posts the refill back to the main
        // thread.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is rebuilt rather than appended, so each load shows items 0 to
                        // count-1. It is changed on the main thread, where the list reads it.
                        displayedGames.clear();
                        for (int i=0; i<count;i++){
                            displayedGames.add(source.get(i));

                        }
                        updateAdapter(adapter, displayedGames);
                        // The no-internet view appears only when this category is empty and the
                        // whole game cache is empty too. An empty category on its own shows an
                        // empty list instead.
                        if (count==0&& CacheManager.getGameTotalData().isEmpty()){
                            noInternetView.setVisibility(VISIBLE);
                        }else {
                            noInternetView.setVisibility(GONE);
                        }
                        // Setting the state back to NORMAL lets onLoadMore's LOADING guard pass on
                        // the next scroll.
                        ListStateUpdater.setState(recyclerView, ListState.LoadStatus.NORMAL);
                        hideRefreshing();
                    }
                });
            }
        },1000);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only this key causes a refetch; every other preference change is ignored.
        if("KEY_GAME_CACHED_TOTAL_DATA_TIME".equals(key)){
            this.categoryGames = CacheManager.queryGames(featuredCategory.id, null, 0);
            reload();
        }
    }
}
