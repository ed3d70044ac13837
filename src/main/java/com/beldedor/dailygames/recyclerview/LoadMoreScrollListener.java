package com.beldedor.dailygames.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Calls {@link #onLoadMore(View)} when a downward scroll shows the list's last row.
 */
public class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int childCount = recyclerView.getChildCount();
        if (dy > 0 && adapter != null && childCount > 0) {
            View last = recyclerView.getChildAt(childCount - 1);
            if (recyclerView.getChildAdapterPosition(last) == adapter.getItemCount() - 1) {
                onLoadMore(last);
            }
        }
    }

    /**
     * Receives the last row's view; does nothing here, for subclasses to override.
     */
    public void onLoadMore(View lastView) {
    }
}
