/*
 * Shows the cached daily game. After inflation it finds its child views and reads the game from
 * CacheManager, then binds name, rating, cover, editor notes, previews and an optional video
 * button; with no cached game it shows a no-connection view and hides the home screen's action
 * button instead. It listens to CacheManager's preferences and fully rebinds when the daily game's
 * timestamp key changes. The try-again button restarts the background fetch, and the play button
 * opens the first video in the YouTube app.
 */
package com.beldedor.dailygames.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.ext.SystemUtils;
import com.beldedor.dailygames.ext.ViewFinder;
import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.dailygames.ui.HomeActivity;
import com.casual.gameday.R;
import com.google.android.youtube.player.YouTubeIntents;

import java.text.DecimalFormat;

public class DailyRecommendView extends FrameLayout implements
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    /**
     * Null until getCurrentData runs, and also when nothing is cached.
     */
    public GameData game;
    private TextView nameView;

    private Context context;
    private TextView editorView;
    private WebImageView iconView;
    private TextView gradesView;
    private CustomerPreviewLayout previewLayout;
    private LinearLayout ratingContainer;
    private TextView editorWordsView;
    private WebImageView bgImageView;
    private WebImageView avatarView;
    private RatingBar ratingBar;
    /**
     * Zero means the contents are not yet bound; see bindData.
     */
    private int baseOffset;
    private NotInternetView notInternetView;
    private ImageView contentMask;
    private NestedScrollView scrollView;
    private ScaleOnClickImageView playButton;
    private String videoId;
    private Handler handler = new Handler(Looper.getMainLooper());

    public DailyRecommendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        CacheManager.registerListener(this);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation, so binding and the first data read happen here
        // rather than in the constructor.
        bindViews();
    }

    public void bindViews() {

        playButton = (ScaleOnClickImageView) ViewFinder.find(this, R.id.fm);
        playButton.setOnClickListener(this);

        notInternetView = (NotInternetView) ViewFinder.find(this, R.id.fa);
        notInternetView.setButtonListener(new NotInternetView.ButtonListener() {
            @Override
            public void clickTryAgain() {
                notInternetView.setVisibility(GONE);
                // Retrying hides the error view and starts the background service with the same
                // fetch-all-games action the splash screen sends.
                AppUtils.startHolaService(context, "ACTION_GET_ALL_GAME_API");
            }
        });
        notInternetView.applyTheme(R.drawable.f0, -1, -1);

        contentMask = (ImageView) ViewFinder.find(this, R.id.fp);

        iconView = (WebImageView) ViewFinder.find(this, R.id.fo);

        nameView = (TextView) ViewFinder.find(this, R.id.fq);

        avatarView = (WebImageView) ViewFinder.find(this, R.id.fv);

        bgImageView = (WebImageView) ViewFinder.find(this, R.id.gk);
        editorWordsView = (TextView) ViewFinder.find(this, R.id.fx);
        editorView = (TextView) ViewFinder.find(this, R.id.fw);

        gradesView = (TextView) ViewFinder.find(this, R.id.ft);
        ratingContainer = (LinearLayout) ViewFinder.find(this, R.id.fr);

        ratingBar = (RatingBar) ViewFinder.find(this, R.id.fs);

        previewLayout = (CustomerPreviewLayout) ViewFinder.find(this, R.id.fy);
        scrollView = (NestedScrollView) ViewFinder.find(this, R.id.fk);

        scrollView = (NestedScrollView) ViewFinder.find(this, R.id.fk);
        getCurrentData();

    }

    void getCurrentData() {
        this.game = CacheManager.getDailyGameData();


        if (game != null) {
            // The action button is shown only when hosted by HomeActivity and CacheManager allows
            // the demo; otherwise its visibility is left as it was.
            if (context instanceof HomeActivity && CacheManager.canShowPlayDemo())
                ((HomeActivity) context).actionButton.setVisibility(VISIBLE);
            bindData();
        } else {
            notInternetView.setVisibility(VISIBLE);
            if (context instanceof HomeActivity)
                ((HomeActivity) context).actionButton.setVisibility(GONE);
        }
    }


    /**
     * Returns the v parameter of a watch link, for example ".../watch?v=abc&t=5" gives "abc", else
     * the last path segment of a short or embed link, for example ".../embed/abc" gives "abc".
     */
    private static String extractVideoId(String url) {
        Uri uri = Uri.parse(url);
        String id = uri.getQueryParameter("v");
        // A link with neither a v parameter nor any path segment yields null.
        return id != null ? id : uri.getLastPathSegment();
    }

    private void bindData() {


        scrollView.setVisibility(View.VISIBLE);
        contentMask.setVisibility(View.VISIBLE);
        notInternetView.setVisibility(GONE);

        // baseOffset doubles as a bound flag. After the first bind, later calls only toggle
        // visibility and keep the contents, until a new daily game clears the flag.
        if (baseOffset == 0) {
            baseOffset = context.getResources().getDimensionPixelOffset(R.dimen.dp);

            iconView.loadImage(game.icon, 0, R.drawable.eh);
            nameView.setText(game.name);

            if (!TextUtils.isEmpty(game.grades)) {
                // The check above already rules out an empty value, so this always parses; "4" is
                // shown as "4.0" and sets four stars.
                float grades = TextUtils.isEmpty(game.grades) ? 0 : Float.parseFloat(game.grades);
                DecimalFormat df = new DecimalFormat("0.0");

                gradesView.setText(df.format(grades));
                ratingBar.setRating(grades);
                ratingContainer.setVisibility(View.VISIBLE);

            }


            //cover
            if (!TextUtils.isEmpty(game.bgImg)) {
                // With no cover URL, any image already in the view stays.
                bgImageView.loadImage(game.bgImg, 0, 0);
            }
            //video
            if (AppUtils.isAppInstalled(context, "com.google.android.youtube")) {
                if (game.videos != null && !game.videos.isEmpty()) {
                    videoId = extractVideoId(game.videos.get(0));
                    playButton.setVisibility(VISIBLE);
                }
            }

            //editor comments
            avatarView.loadImage("http://api.example/" + game.avatar, 90, R.drawable.eh);
            editorView.setVisibility(VISIBLE);
            editorView.setText(game.editor);
            editorWordsView.setText(game.editor_words);

            // With no previews, images from an earlier bind are not cleared.
            if (game.previews != null && !game.previews.isEmpty()) {
                previewLayout.setPreviews(game.previews);
            }

        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fm:
                // Both option flags follow whether the YouTube app can resolve the options intent.
                boolean fullscreen = YouTubeIntents.canResolvePlayVideoIntentWithOptions(context);

                Intent intent = YouTubeIntents.createPlayVideoIntentWithOptions(context,
                        videoId,
                        fullscreen,
                        fullscreen);
                SystemUtils.startActivitySafely(context, intent);
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("KEY_DAILY_GAME_CACHED_TOTAL_DATA_TIME")) {
            // Clearing the flag forces a full rebind with the new daily game rather than a
            // visibility-only refresh.
            baseOffset = 0;
            getCurrentData();
        }
    }


}
