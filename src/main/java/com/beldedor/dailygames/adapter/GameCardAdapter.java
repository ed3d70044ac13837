/*
 * Shows every game as a card with white name and brief text. It uses the base adapter's card
 * binding, with positions mapped one to one to list indexes.
 */
package com.beldedor.dailygames.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldedor.dailygames.dtd.game.GameData;
import com.casual.gameday.R;

import java.util.List;

public class GameCardAdapter extends GameBaseAdapter {


    public GameCardAdapter(Context context, List<GameData> games, int fromType) {
        super(context, games, fromType);
    }


    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // The white, bold text is set once at creation. bindGameItem never changes these colors,
        // so the style lasts through recycling.
        GameBaseAdapter.BaseViewHolder itemViewHolder = new BaseViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.au, parent, false));
        TextView nameView = itemViewHolder.nameView;
        nameView.setTextColor(Color.WHITE);
        nameView.getPaint().setFakeBoldText(true);
        itemViewHolder.briefView.setTextColor(Color.WHITE);
        return itemViewHolder;
    }

    @Override
    protected int getDataPosition(int position) {
        return position;
    }

    @Override
    protected void bindExtraView(ViewGroup headerLayout, TextView headerText, GameData extraGame) {

    }

    @Override
    public int getItemViewType(int position) {
        // Any value other than 1 sends creation and binding to this class's createItemViewHolder
        // and bindItemViewHolder instead of the expanded header path.
        return 4;
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position, int itemViewType) {
        GameData game = games.get(getDataPosition(position));
        bindGameItem(((BaseViewHolder) holder), game);
    }


}
