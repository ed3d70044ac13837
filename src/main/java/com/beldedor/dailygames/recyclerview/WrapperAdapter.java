/*
 * Wraps an inner RecyclerView adapter and appends a single footer row after its rows whenever the
 * footer is enabled and the state is LOADING. Positions below the inner count belong to the inner
 * adapter unchanged, and any later position is the footer. The constructor forwards inner
 * notifications, and setState is how ListStateUpdater changes the footer.
 */
package com.beldedor.dailygames.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.beldedor.dailygames.app.LoadingDialog;

/**
 * Shows an inner adapter's rows followed by one footer row, a spinner, while the state is LOADING
 * and the footer is enabled. Changes notified on the inner adapter are passed on.
 */
public class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Differs from every view type of the inner adapters (1, 2 and 4).
     */
    private static final int TYPE_FOOTER = Integer.MAX_VALUE;

    /**
     * Package-private so ListStateUpdater can read inner, state, footerEnabled and footerListener
     * directly.
     */
    final RecyclerView.Adapter inner;
    ListState.LoadStatus state = ListState.LoadStatus.NORMAL;
    boolean footerEnabled;
    View.OnClickListener footerListener;

    public WrapperAdapter(RecyclerView.Adapter inner) {
        this.inner = inner;
        // Inner positions map one-to-one onto the wrapper's first positions, so forwarded ranges
        // need no offset.
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });
    }

    /**
     * Notifies a full change only when the footer row appears or disappears.
     */
    void setState(ListState.LoadStatus state, boolean footerEnabled, View.OnClickListener footerListener) {
        // Taken before the fields change so that a transition can be detected. For example,
        // LOADING with the footer enabled, then END, turns true into false and drops one row.
        boolean hadFooter = hasFooter();
        this.state = state;
        this.footerEnabled = footerEnabled;
        this.footerListener = footerListener;
        if (hadFooter != hasFooter()) {
            notifyDataSetChanged();
        }
    }

    private boolean hasFooter() {
        return footerEnabled && state == ListState.LoadStatus.LOADING;
    }

    @Override
    public int getItemCount() {
        // For example, 20 inner items with the footer shown gives 21, and position 20 is the
        // footer.
        return inner.getItemCount() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < inner.getItemCount() ? inner.getItemViewType(position) : TYPE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_FOOTER) {
            return inner.onCreateViewHolder(parent, viewType);
        }
        // Built from the parent's context; MATCH_PARENT width lets the spinner span the row.
        View footer = LoadingDialog.createLoadingView(parent.getContext());
        footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // An empty anonymous subclass is used because ViewHolder is abstract.
        return new RecyclerView.ViewHolder(footer) {
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_FOOTER) {
            // Set on every bind, so the footer follows the latest setState listener; a null
            // listener clears it.
            holder.itemView.setOnClickListener(footerListener);
        } else {
            // Position is passed through unchanged because the inner rows come first.
            inner.onBindViewHolder(holder, position);
        }
    }
}
