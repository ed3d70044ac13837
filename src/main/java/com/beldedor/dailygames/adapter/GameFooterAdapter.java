/*
 * Lists games with the base adapter's expanded rows, and can add one extra row to the item count.
 */
package com.beldedor.dailygames.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldedor.dailygames.dtd.game.GameData;

import java.util.List;

public class GameFooterAdapter extends GameBaseAdapter {

    private boolean showFooter;

    public GameFooterAdapter(Context context, List<GameData> games, int fromType, boolean showFooter) {
        super(context, games, fromType);
        this.showFooter = showFooter;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public int getItemCount() {
        int count = games == null ? 0 : games.size();
        // The extra row is counted only when showFooter was set at construction.
        return showFooter ? count + 1 : count;
    }

    @Override
    protected int getDataPosition(int position) {
        // With the extra row on, each position reads one index earlier; for example, position 3
        // reads game 2.
        return showFooter ? position - 1 : position;
    }

    @Override
    protected void bindExtraView(ViewGroup headerLayout, TextView headerText, GameData extraGame) {

    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position, int itemViewType) {

    }

}
