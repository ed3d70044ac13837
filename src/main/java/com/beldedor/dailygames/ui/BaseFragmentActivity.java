/*
 * After normal destruction, clears the framework FragmentManager's pending actions and activity
 * fields by reflection, then removes every callback and message from the Activity's internal
 * Handler. The field names are private framework internals. Any lookup or access failure is
 * swallowed, and because the steps run in order, a failure at one step skips all the steps after
 * it.
 */
package com.beldedor.dailygames.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Handler;

import java.lang.reflect.Field;

public class BaseFragmentActivity extends Activity {

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            FragmentManager fm = getFragmentManager();

            Field mPendingActionsField = fm.getClass().getDeclaredField("mPendingActions");
            mPendingActionsField.setAccessible(true);
            mPendingActionsField.set(fm, null);

            Field mActivityField = fm.getClass().getDeclaredField("mActivity");
            mActivityField.setAccessible(true);
            mActivityField.set(fm, null);

            Field mHandlerField = Activity.class.getDeclaredField("mHandler");
            mHandlerField.setAccessible(true);
            Handler mHandler = (Handler) mHandlerField.get(this);
            mHandler.removeCallbacksAndMessages(null);

        } catch (Throwable t) {
        }
    }
}
