package com.beldedor.dailygames.fragments;

import android.app.Fragment;

import com.c.a.b_2;

public class LeakFreeFragment extends Fragment {

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Never auto-installs. Any Throwable is swallowed, so onDestroy always completes after
            // super.onDestroy().
            b_2 refWatcher = LeakCanaryHelper.getRefWatcher(this);
            if (refWatcher != null) {
                refWatcher.a(this);
            }
        } catch (Throwable e) {
            //ignore
        }
    }
}
