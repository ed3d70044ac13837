/*
 * Base RecyclerView adapter for lists of GameData cards. By default every position reports view
 * type 1, which creates an ExpandedViewHolder and binds it through bindGameItem and the subclass's
 * bindExtraView. Any other type a subclass returns is created and bound by that subclass's
 * createItemViewHolder and bindItemViewHolder, and getDataPosition maps adapter positions to list
 * indexes. bindGameItem stores the game and its transition views as tags on the card and action
 * button. The shared onClick reads those tags back to open game details, or passes the tap on to
 * the row's PlayButton.
 */
package com.beldedor.dailygames.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.ext.ViewFinder;
import com.beldedor.dailygames.util.ActivityLauncher;
import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.dailygames.widget.PlayButton;
import com.beldedor.dailygames.widget.WebImageView;
import com.bumptech.glide.DrawableTypeRequest;
import com.casual.gameday.R;

import java.util.List;

public abstract class GameBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    protected static final String TAG = GameBaseAdapter.class.getSimpleName();

    protected Context context;

    /**
     * Kept by reference and may be null, which counts as no items.
     */
    protected List<GameData> games;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable emptyRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * Passed to every PlayButton, and as a string to the game details screen.
     */
    protected int fromType;

    public GameBaseAdapter(Context context, List<GameData> games, int fromType) {
        this.context = context;
        this.fromType = fromType;
        setGames(games);
    }

    public void setGames(List<GameData> games) {
        this.games = games;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == 1 ? new ExpandedViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.as, parent, false))
                : createItemViewHolder(parent, viewType);
    }

    protected abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case 1:
                // The list index comes from getDataPosition, so a subclass that adds extra rows
                // can shift it.
                GameData extraGame = games.get(getDataPosition(position));
                bindGameItem((ExpandedViewHolder) holder, extraGame);
                bindExtraView(((ExpandedViewHolder) holder).headerLayout,
                        ((ExpandedViewHolder) holder).headerText, extraGame);
                break;
            default:
                bindItemViewHolder(holder, position, itemViewType);
                break;
        }
    }

    protected abstract int getDataPosition(int position);

    protected abstract void bindExtraView(ViewGroup headerLayout, TextView headerText, GameData extraGame);

    protected abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position, int itemViewType);

    /**
     * Each bind sets the preview's visibility in both branches, so a recycled holder does not keep
     * its previous game's preview state. Only the first preview is loaded, center-cropped, and the
     * preview is hidden when the game has none.
     */
    protected void bindGameItem(BaseViewHolder holder, GameData extraGame) {
        //glide load image
        if (extraGame.previews == null || extraGame.previews.isEmpty()) {
            holder.previewImage.setVisibility(View.GONE);
        } else {
            DrawableTypeRequest<String> request = holder.previewImage
                    .getDrawableRequestManager().load(extraGame.previews.get(0));
            holder.previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.previewImage.loadRequest(request);
            holder.previewImage.setVisibility(View.VISIBLE);
        }

        // onClick reads these three tags back: the game from the default tag, then the icon and
        // name views, which serve as shared-element transitions.
        holder.card.setTag(extraGame);
        holder.card.setTag(R.id.n, holder.iconImage);
        holder.card.setTag(R.id.l, holder.nameView);
        holder.card.setOnClickListener(this);

        holder.iconImage.loadWithManager(extraGame.icon, 0, R.drawable.eh);
        holder.nameView.setText(extraGame.name);
        bindDescription(holder.briefView, extraGame);
        holder.playButton.setTag(extraGame);
        holder.playButton.setFromType(fromType);
        // The PlayButton itself takes no taps. The action button carries it as its tag, and
        // onClick calls the PlayButton's onClick instead.
        holder.playButton.setOnClickListener(null);
        holder.playButton.setClickable(false);

        holder.actionButton.setOnClickListener(this);
        holder.actionButton.setTag(holder.playButton);
    }

    /**
     * A null or empty brief falls back to string fc formatted with the player count.
     */
    public void bindDescription(TextView gameBriefView, GameData extraGame) {
        gameBriefView.setText(TextUtils.isEmpty(extraGame.brief)
                ? String.format(gameBriefView.getContext().getString(R.string.fc), extraGame.players)
                : extraGame.brief);
    }

    @Override
    public int getItemCount() {
        return getGameCount();
    }

    public int getGameCount() {
        return games == null ? 0 : games.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public void onClick(View v) {
        // AppUtils.tryAcquireClick gates every click, and a tap it rejects does nothing.
        if (!AppUtils.tryAcquireClick()) {
            return;
        }
        switch (v.getId()) {
            // Both ids expect a PlayButton in the view's tag, which bindGameItem sets on the
            // action button (id g1).
            case R.id.f6:
            case R.id.g1:
                PlayButton button = (PlayButton) v.getTag();
                button.onClick(button);
                break;
            case R.id.f2:
                GameData game = (GameData) v.getTag();
                View iconView = (View) v.getTag(R.id.n);
                View transitionView = (View) v.getTag(R.id.l);
                Pair<View, String>[] pairs = ActivityLauncher.toPairArray(
                        Pair.create(iconView, context.getString(R.string.h_)),
                        Pair.create(transitionView, context.getString(R.string.h9)));
                // The constructor's context is cast to Activity here, so card clicks need an
                // adapter built with an Activity.
                ActivityLauncher.startGameDetails((Activity) context, game.key,
                        String.valueOf(fromType), pairs);
                break;
        }
    }

    /**
     * Finds the views every game card layout provides, which bindGameItem fills.
     */
    protected class BaseViewHolder extends RecyclerView.ViewHolder {

        CardView card;
        WebImageView previewImage;
        WebImageView iconImage;
        TextView nameView;
        TextView briefView;
        PlayButton playButton;
        View actionButton;

        public BaseViewHolder(View itemView) {
            super(itemView);
            card = (CardView) ViewFinder.find(itemView, R.id.f2);
            previewImage = (WebImageView) ViewFinder.find(itemView, R.id.f3);
            iconImage = (WebImageView) ViewFinder.find(itemView, R.id.g3);
            nameView = (TextView) ViewFinder.find(itemView, R.id.g4);
            briefView = (TextView) ViewFinder.find(itemView, R.id.g5);
            actionButton = ViewFinder.find(itemView, R.id.g1);
            playButton = (PlayButton) ViewFinder.find(itemView, R.id.g2);
        }

    }

    /**
     * Adds the header views of layout as. The base adapter hands only headerLayout and headerText
     * to bindExtraView.
     */
    protected class ExpandedViewHolder extends BaseViewHolder {

        LinearLayout headerLayout;
        TextView titleView;
        TextView headerText;
        ViewGroup headerAction;

        WebImageView headerImage;
        TextView subtitleView;

        public ExpandedViewHolder(View itemView) {
            super(itemView);
            headerLayout = (LinearLayout) ViewFinder.find(itemView, R.id.f4);
            headerText = (TextView) ViewFinder.find(itemView, R.id.f5);
            headerAction = (ViewGroup) ViewFinder.find(itemView, R.id.f6);
            headerImage = (WebImageView) ViewFinder.find(itemView, R.id.f7);
            titleView = (TextView) ViewFinder.find(itemView, R.id.f8);
            subtitleView = (TextView) ViewFinder.find(itemView, R.id.f9);
        }

    }

}
