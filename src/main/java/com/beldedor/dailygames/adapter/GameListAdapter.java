/*
 * Lists games as rows with an icon, name, player count and brief, and can replace the player count
 * with a line about friends who play. It returns view type 2 for every position, so the base
 * adapter hands creation and binding to this class. It overrides onClick, so a row tap goes to the
 * ItemClickListener together with the icon and name views used for transitions. bindFriendsText is
 * static, so it can write the same friend text into any TextView that already has a left compound
 * drawable.
 */
package com.beldedor.dailygames.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldedor.dailygames.app.AppContext;
import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.dailygames.widget.GameIconView;
import com.beldedor.dailygames.widget.PlayButton;
import com.casual.gameday.R;

import java.util.List;

public class GameListAdapter extends GameBaseAdapter implements View.OnClickListener {

    /**
     * Top padding in pixels from the system display density. For example, density 1.5 gives 7 ×
     * 1.5 = 10.5, truncated to 10; firstItemPadding uses 18 the same way.
     */
    protected int itemSpacing = (int) (Resources.getSystem().getDisplayMetrics().density * 7f);
    private int firstItemPadding = (int) (Resources.getSystem().getDisplayMetrics().density * 18);


    /**
     * Must be set before any row is tapped, because onClick calls it directly.
     */
    private ItemClickListener clickListener;

    public void setItemClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public GameListAdapter(Context context, List<GameData> games, int fromType) {
        super(context, games, fromType);
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new GameViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.b4, parent, false));
    }

    @Override
    protected int getDataPosition(int position) {
        return position;
    }

    @Override
    protected void bindExtraView(ViewGroup headerLayout, TextView headerText, GameData extraGame) {

    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position, int itemViewType) {
        GameData game;
        // Reads the game by adapter position directly, which matches getDataPosition.
        game = games.get(position);

        GameViewHolder gameViewHolder = ((GameViewHolder) holder);
        gameViewHolder.playButton.setTag(game);
        gameViewHolder.playButton.setFromType(fromType);
        // The game is kept on the icon under R.id.k, and its key as the icon's default tag.
        gameViewHolder.iconView.setTag(R.id.k, game);
        gameViewHolder.iconView.setTag(game.key);
        gameViewHolder.iconView.setImageUrl(game.icon, game.isNewGame());
        gameViewHolder.playersView
                .setText(AppContext.getInstance()
                        .getString(R.string.fc,
                                String.valueOf(game.players)));
        gameViewHolder.briefView.setText(game.brief);
        gameViewHolder.nameView.setText(game.name);

        gameViewHolder.itemView.setTag(game);
        gameViewHolder.itemView.setTag(R.id.n, gameViewHolder.iconView);
        gameViewHolder.itemView.setTag(R.id.l, gameViewHolder.nameView);

        gameViewHolder.itemView.setOnClickListener(this);

        // Padding is set on every bind because holders are recycled; only the first row gets the
        // larger top gap.
        if (position == 0) {
            gameViewHolder.itemView.setPadding(gameViewHolder.itemView.getPaddingLeft(), firstItemPadding, gameViewHolder.itemView.getPaddingRight(), gameViewHolder.itemView.getPaddingBottom());
        } else {
            gameViewHolder.itemView.setPadding(gameViewHolder.itemView.getPaddingLeft(), itemSpacing, gameViewHolder.itemView.getPaddingRight(), gameViewHolder.itemView.getPaddingBottom());
        }

        // Restores the original players icon before bindFriendsText runs, because a recycled row
        // may still show the friend icon. addFriendIcon copies its bounds from this drawable.
        gameViewHolder.playersView.setCompoundDrawables(gameViewHolder.playersIcon, null, null, null);
        bindFriendsText(gameViewHolder.playersView, game);
    }

    /**
     * Leaves the player-count text alone when friendAmount is zero or less. More than two friends
     * use string eu, and one or two friends use string dn. In both cases the names and the count
     * are colored bw.
     */
    public static void bindFriendsText(TextView textView, GameData game) {
        Resources resources = textView.getResources();
        int color = resources.getColor(R.color.bw);
        if (game.friendAmount > 2) {
            // Formatting with marker strings finds where the values land: the index of # is the
            // start of the names. Formatting again with the real name finds the count's index,
            // which moves with the length of the name. For example, with # at 0 and the name abc,
            // the name span is 0 to 3.
            int start = resources.getString(R.string.eu, "#", "*").indexOf("#");
            // English text names only the first friend and counts the rest; for example,
            // friendAmount 5 shows the first name and 4. Other locales show the whole friendNames
            // string and the full amount.
            if (AppUtils.isEnglishLocale()) {
                String firstFriend = game.friendNames.split(",")[0];
                int firstLength = firstFriend.length();
                int end = resources.getString(R.string.eu, firstFriend, "*").indexOf("*");
                SpannableString spannable = new SpannableString(resources.getString(R.string.eu, firstFriend, String.valueOf(game.friendAmount - 1)));
                spannable.setSpan(new ForegroundColorSpan(color),
                        end, end + String.valueOf(game.friendAmount - 1).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(color),
                        start, start + firstLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannable);
            } else {
                int end = resources.getString(R.string.eu, game.friendNames, "*").indexOf("*");
                SpannableString spannable = new SpannableString(resources.getString(R.string.eu, game.friendNames, String.valueOf(game.friendAmount)));
                spannable.setSpan(new ForegroundColorSpan(color),
                        end, end + String.valueOf(game.friendAmount).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(color),
                        start, start + game.friendNames.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannable);
            }
            addFriendIcon(textView);
        }
        if (game.friendAmount <= 2 && game.friendAmount > 0) {
            int start = resources.getString(R.string.dn, "#").indexOf("#");
            SpannableString spannable = new SpannableString(resources.getString(R.string.dn, game.friendNames));
            spannable.setSpan(new ForegroundColorSpan(color),
                    start, start + game.friendNames.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
            addFriendIcon(textView);
        }
    }

    private static void addFriendIcon(TextView textView) {
        Drawable d = textView.getResources().getDrawable(R.drawable.ev);
        // The new icon takes the current left drawable's bounds, so the view must already have a
        // left drawable; bindItemViewHolder restores playersIcon first.
        d.setBounds(textView.getCompoundDrawables()[0].getBounds());
        textView.setCompoundDrawables(d, null, null, null);
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than 1 makes the base adapter use createItemViewHolder and
        // bindItemViewHolder for every row.
        return 2;
    }

    @Override
    public void onClick(View v) {
        if (!AppUtils.tryAcquireClick()) {
            return;
        }
        GameData game = (GameData) v.getTag();
        View iconView = (View) v.getTag(R.id.n);
        View transitionView = (View) v.getTag(R.id.l);
        clickListener.onItemClick(iconView, transitionView, game);
    }

    public interface ItemClickListener {
        void onItemClick(View iconView, View transitionView, GameData game);
    }

    public class GameViewHolder extends RecyclerView.ViewHolder {

        GameIconView iconView;
        TextView nameView;
        TextView playersView;
        Drawable playersIcon;
        TextView briefView;
        PlayButton playButton;
        View divider;

        public GameViewHolder(View itemView) {
            super(itemView);
            iconView = (GameIconView) itemView.findViewById(R.id.bv);
            playButton = (PlayButton) itemView.findViewById(R.id.h5);
            nameView = (TextView) itemView.findViewById(R.id.h2);
            playersView = (TextView) itemView.findViewById(R.id.h3);
            // Captured once so that bindItemViewHolder can restore it after addFriendIcon has
            // replaced it.
            playersIcon = playersView.getCompoundDrawables()[0];
            briefView = (TextView) itemView.findViewById(R.id.h4);
            divider = itemView.findViewById(R.id.h6);
        }
    }

}
