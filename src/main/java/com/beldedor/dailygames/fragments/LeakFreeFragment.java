/*
 * Base fragment that asks the shared RefWatcher to watch it once it is destroyed; any error from
 * the lookup or the watch is swallowed.
 */
package com.beldedor.dailygames.fragments;

import android.app.Fragment;

import com.squareup.leakcanary.RefWatcher;

public class LeakFreeFragment extends Fragment {

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            RefWatcher refWatcher = LeakCanaryHelper.getRefWatcher(this);
            if (refWatcher != null) {
                refWatcher.watch(this);
            }
        } catch (Throwable e) {
            //ignore
        }
    }
}
