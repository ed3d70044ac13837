/*
 * Shows one game's details, found by the key passed in the starting intent. initViews reads the
 * key and calls setupViews, which binds the views and adds slide transitions on Lollipop and
 * later. setupViews then scans the cached game list on a background executor and posts back to the
 * main-thread handler, which fills the views once a match is found. bindGameData fills the icon,
 * title, rating, background, editor text and previews. It shows a play button when the YouTube app
 * is installed and the game has videos. onClick handles back, download and play.
 */
package com.beldedor.dailygames.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.transition.Slide;
import android.transition.Transition;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.beldedor.dailygames.analytics.AnalyticsReporter;
import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.ext.BackgroundExecutor;
import com.beldedor.dailygames.ext.SystemUtils;
import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.dailygames.util.TaskRunnable;
import com.beldedor.dailygames.widget.CustomerPreviewLayout;
import com.beldedor.dailygames.widget.NotInternetView;
import com.beldedor.dailygames.widget.ScaleOnClickImageView;
import com.beldedor.dailygames.widget.WebImageView;
import com.casual.gameday.R;
import com.google.android.youtube.player.YouTubeIntents;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;

public class GameDetailsActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private String gameKey;
    /**
     * Bound to the main looper so results from the background scan can update views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private WebImageView iconImage;
    private WebImageView avatarImage;
    private WebImageView bgImage;
    private TextView titleView;
    private Button downloadButton;
    private TextView editorView;
    private TextView editorWordsView;
    private CustomerPreviewLayout previewLayout;
    private TextView ratingText;
    private LinearLayout ratingLayout;
    private RatingBar ratingBar;
    /**
     * Stays zero until the first bind, so it doubles as the once-only flag for bindGameData.
     */
    private int dpOffset;

    private ScaleOnClickImageView playButton;

    private GameData game;
    private ImageView headerImage;
    private NotInternetView notInternetView;
    private NestedScrollView scrollView;
    /**
     * Set only together with a visible play button, so a click on play always has an id.
     */
    private String videoId;
    /**
     * Read on the main thread in setupViews and then scanned on the background thread.
     */
    List<GameData> gameList;

    private void setupViews() {
        findViewById(R.id.g0).setVisibility(View.VISIBLE);

        playButton = (ScaleOnClickImageView) findViewById(R.id.fm);
        playButton.setOnClickListener(this);
        findViewById(R.id.hh).setVisibility(View.GONE);
        this.notInternetView = (NotInternetView) this.findViewById(R.id.fa);
        // Try again only hides the offline view; no reload is started here.
        this.notInternetView.setButtonListener(new NotInternetView.ButtonListener() {
            @Override
            public void clickTryAgain() {
                notInternetView.setVisibility(View.GONE);
            }
        });
        this.notInternetView.applyTheme(R.drawable.f0, -1, -1);
        this.headerImage = (ImageView) this.findViewById(R.id.fp);
        this.iconImage = (WebImageView) this.findViewById(R.id.fo);
        this.titleView = (TextView) this.findViewById(R.id.fq);
        this.avatarImage = (WebImageView) this.findViewById(R.id.fv);
        this.bgImage = (WebImageView) this.findViewById(R.id.gk);
        this.editorWordsView = (TextView) this.findViewById(R.id.fx);
        this.editorView = (TextView) this.findViewById(R.id.fw);
        this.downloadButton = (Button) this.findViewById(R.id.fz);
        this.downloadButton.setOnClickListener(this);
        this.ratingText = (TextView) this.findViewById(R.id.ft);
        this.ratingLayout = (LinearLayout) this.findViewById(R.id.fr);
        this.ratingBar = (RatingBar) this.findViewById(R.id.fs);
        this.previewLayout = (CustomerPreviewLayout) this.findViewById(R.id.fy);

        this.findViewById(R.id.hi).setOnClickListener(this);
        this.findViewById(R.id.hk).setOnClickListener(this);
        this.scrollView = (NestedScrollView) this.findViewById(R.id.fk);
        this.scrollView.smoothScrollTo(0, 0);
        // The cached list is loaded here on the main thread, and only the key search runs in the
        // background.
        this.gameList = CacheManager.getGameTotalData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setupEnterTransition();
            setupReturnTransition();
        }
        WeakReference activityRef = new WeakReference<>(this);
        BackgroundExecutor.execute(new TaskRunnable() {
            @Override
            public void run() {
                // When the activity reference has been cleared, the task ends without searching or
                // posting.
                if (activityRef.get() != null) {
                    GameDetailsActivity activity = (GameDetailsActivity) activityRef.get();

                    if (gameList != null) {
                        // The loop does not break, so when several games share a key, the last
                        // match wins.
                        for (GameData data : gameList) {
                            if (data.key.equals(activity.gameKey)) {
                                activity.game = data;
                            }
                        }

                    }
                    // bindGameData touches views, so it is posted to the main handler. When no
                    // game matches, the layout stays as set above.
                    activity.handler.post(new TaskRunnable() {
                        @Override
                        public void run() {
                            if (activity.game != null) {
                                bindGameData();
                            }
                        }
                    });
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupEnterTransition() {
        Slide slideTransition = new Slide();
        slideTransition.setSlideEdge(Gravity.RIGHT);
        // The enter and return slides both take their duration from the same integer resource.
        slideTransition.setDuration(getResources().getInteger(R.integer.d));

        slideTransition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                // The previews stay invisible during the slide and fade in once it ends.
                previewLayout.setAlpha(0f);
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                previewLayout.animate().alpha(1f).start();
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }
        });
        getWindow().setEnterTransition(slideTransition);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupReturnTransition() {
        Slide slideTransition = new Slide();
        slideTransition.setSlideEdge(Gravity.RIGHT);
        slideTransition.setDuration(getResources().getInteger(R.integer.d));
        getWindow().setReturnTransition(slideTransition);
    }

    private static String extractVideoId(String url) {
        // The v parameter of a watch link, else the last path segment of a short or embed link.
        Uri uri = Uri.parse(url);
        String id = uri.getQueryParameter("v");
        // A link with the query v=abc gives abc. A path ending /embed/xyz with no v gives xyz. A
        // link with neither can yield null.
        return id != null ? id : uri.getLastPathSegment();
    }

    private void bindGameData() {
        scrollView.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.VISIBLE);
        headerImage.setVisibility(View.VISIBLE);
        notInternetView.setVisibility(View.GONE);

        // Only the first call fills the content; later calls just reapply the visibility settings
        // above.
        if (dpOffset == 0) {
            // The stored pixel offset serves only as the guard value.
            dpOffset = context.getResources().getDimensionPixelOffset(R.dimen.dp);
            iconImage.loadImage(game.icon, 0, R.drawable.eh);
            titleView.setText(game.name);
            if (!TextUtils.isEmpty(game.grades)) {
                float rating;
                if (!TextUtils.isEmpty(game.grades)) {
                    rating = Float.parseFloat(game.grades);
                } else {
                    rating = 0;
                }
                // Grades are shown with one decimal, so "4" becomes 4.0 and "3.76" becomes 3.8,
                // while the bar gets the raw float.
                DecimalFormat decimalFormat = new DecimalFormat("0.0");
                this.ratingText.setText(decimalFormat.format(rating));
                this.ratingBar.setRating(rating);
                this.ratingLayout.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(game.bgImg)) {
                bgImage.loadImage(game.bgImg, 0, 0);
            }
            // The play button needs both the YouTube app and at least one video, and only the
            // first video is used.
            if (AppUtils.isAppInstalled(GameDetailsActivity.this, "com.google.android.youtube")) {
                if (game.videos != null && !game.videos.isEmpty()) {
                    videoId = extractVideoId(game.videos.get(0));
                    playButton.setVisibility(View.VISIBLE);
                }
            }
            // The avatar field is a relative path joined to the API host, loaded with 90 passed as
            // the second argument.
            avatarImage.loadImage("http://api.example/" + game.avatar, 90, R.drawable.eh);
            editorView.setVisibility(View.VISIBLE);
            editorView.setText(game.editor);
            editorWordsView.setText(game.editor_words);
            // With no previews, the preview layout keeps its current content.
            if (game.previews != null && !game.previews.isEmpty()) {
                previewLayout.setPreviews(game.previews);
            }

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hi:
                AnalyticsReporter.trackActivitySwitch(HomeActivity.class.getName());
                // finishAfterTransition, which plays the return slide, is used only on API 21 to
                // 23; N and later use a plain finish.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    finishAfterTransition();
                } else {
                    finish();
                }
                break;
            case R.id.fz:
                AppUtils.openGame(getApplicationContext(), game);
                break;

            case R.id.fm:
                // The same flag is passed as both fullscreen and finish-on-end, so both are on
                // only when the options intent can resolve.
                boolean isFullScreen = YouTubeIntents.canResolvePlayVideoIntentWithOptions(GameDetailsActivity.this);
                Intent youtubeIntent = YouTubeIntents.createPlayVideoIntentWithOptions(GameDetailsActivity.this,
                        videoId, isFullScreen, isFullScreen);
                SystemUtils.startActivitySafely(GameDetailsActivity.this, youtubeIntent);
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ay;
    }

    /**
     * Called from BaseActivity.onCreate after setContentView, so setupViews can find its views.
     */
    @Override
    protected void initViews() {

        Intent intent = getIntent();

        context = this;
        gameKey = intent.getStringExtra("key_game_key");
        String from = intent.getStringExtra("key_from");
        setupViews();
    }

}
