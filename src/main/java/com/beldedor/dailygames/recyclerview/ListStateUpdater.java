package com.beldedor.dailygames.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Keeps the load state on the list's {@link WrapperAdapter}. A list with any other adapter, or
 * none, is always NORMAL and ignores state changes.
 */
public class ListStateUpdater {

    public static ListState.LoadStatus getState(RecyclerView recyclerView) {
        WrapperAdapter wrapper = wrapperOf(recyclerView);
        return wrapper == null ? ListState.LoadStatus.NORMAL : wrapper.state;
    }

    /**
     * Same as the six-argument form with showFooter true.
     */
    public static void setState(Context context, RecyclerView recyclerView, int pageSize,
                                ListState.LoadStatus state, View.OnClickListener footerListener) {
        setState(context, recyclerView, pageSize, state, footerListener, true);
    }

    /**
     * The footer is enabled only when showFooter is true and the list already holds at least
     * pageSize items. The context is not needed, since the footer is built from the list's own.
     */
    public static void setState(Context context, RecyclerView recyclerView, int pageSize,
                                ListState.LoadStatus state, View.OnClickListener footerListener,
                                boolean showFooter) {
        WrapperAdapter wrapper = wrapperOf(recyclerView);
        if (wrapper != null) {
            boolean footer = showFooter && wrapper.inner.getItemCount() >= pageSize;
            wrapper.setState(state, footer, footerListener);
        }
    }

    /**
     * Changes the state and keeps the footer settings.
     */
    public static void setState(RecyclerView recyclerView, ListState.LoadStatus state) {
        WrapperAdapter wrapper = wrapperOf(recyclerView);
        if (wrapper != null) {
            wrapper.setState(state, wrapper.footerEnabled, wrapper.footerListener);
        }
    }

    private static WrapperAdapter wrapperOf(RecyclerView recyclerView) {
        RecyclerView.Adapter adapter = recyclerView == null ? null : recyclerView.getAdapter();
        return adapter instanceof WrapperAdapter ? (WrapperAdapter) adapter : null;
    }
}
