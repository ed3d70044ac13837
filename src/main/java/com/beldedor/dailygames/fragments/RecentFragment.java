/*
 * Fragment for recently played games. It inflates its layout and, once the view exists, tells the
 * RecentGameView inside it to reload. newInstance passes an intent's extras through as the
 * fragment's arguments.
 */
package com.beldedor.dailygames.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldedor.dailygames.ext.ViewFinder;
import com.beldedor.dailygames.widget.RecentGameView;
import com.casual.gameday.R;

/**
 * Recent Fragment
 */
public class RecentFragment extends LeakFreeFragment {
    public static final String TAG = RecentFragment.class.getSimpleName();

    /**
     * A null intent leaves the fragment without arguments.
     */
    public static RecentFragment newInstance(Intent intent) {
        RecentFragment itemListFragment = new RecentFragment();
        if (intent != null) {
            itemListFragment.setArguments(intent.getExtras());
        }
        return itemListFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return ViewFinder.inflate(inflater, R.layout.bm, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast assumes the view with this id is a RecentGameView. Because the reload runs on
        // every view creation, the list is rebuilt each time the view is recreated.
        RecentGameView recentGameView = (RecentGameView) view.findViewById(R.id.ib);
        recentGameView.reload();
    }

    /**
     * A new intent without extras is ignored.
     */
    public void onNewIntent(Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            onNewIntent(bundle);
        }
    }

    private void onNewIntent(final Bundle bundle) {
        bundle.getInt("extra.CONTENT_TYPE", -1);
    }
}
