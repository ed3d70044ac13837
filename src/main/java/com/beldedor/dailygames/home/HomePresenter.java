/*
 * Coordinates the home screen. It links itself to the screen view and the drawer view, picks the
 * fragment for a requested type (0 featured, 1 recent, 2 all games), and keeps the drawer
 * highlight in step with it. Drawer taps and intents go through showFragment, and the back button
 * goes through onBackPressed; both pop the fragment back stack to return to the featured screen.
 * It also asks the view to refresh when certain preferences change, and resets a rating-prompt
 * value once whenever the stored version code changes.
 */
package com.beldedor.dailygames.home;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.util.Log;

import com.beldedor.dailygames.app.AppPreferences;
import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.ext.content.ContentObserverBase;
import com.beldedor.dailygames.ext.content.MyBroadcastReceiver;
import com.beldedor.dailygames.fragments.AllGamesFragment;
import com.beldedor.dailygames.fragments.FeaturedFragment;
import com.beldedor.dailygames.fragments.RecentFragment;

public class HomePresenter extends ContentObserverBase implements SharedPreferences.OnSharedPreferenceChangeListener, HomeContract.PresenterContract {
    private HomeContract.ViewContract view;
    private HomeContract.DrawerContract drawerView;
    private Context context;

    public HomePresenter(Context context, HomeContract.ViewContract view, HomeContract.DrawerContract drawerView) {
        // Content-change callbacks are delivered through a handler on the main looper. Both views
        // get this presenter through onResult so they can call back into it, and the cache manager
        // is given this object as a listener.
        super(new Handler(Looper.getMainLooper()));
        this.view = view;
        this.view.onResult(this);
        this.drawerView = drawerView;
        this.drawerView.onResult(this);
        this.context = context;
        CacheManager.registerListener(this);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
    }

    public boolean isFeaturedShowing() {
        return view.getCurrentFragment() instanceof FeaturedFragment;
    }

    @Override
    public void handleIntent(Intent intent) {
        // A missing fragment type defaults to 0, the featured screen.
        int fragmentType = intent.getIntExtra("extra.FRAGMENT_TYPE", 0);
        showFragment(fragmentType, intent);
    }

    @Override
    public void showFeatured() {
        navigateTo(0);
    }

    @Override
    public void onDrawerOpened() {
        view.onDrawerShown();
    }

    public void hideDrawer() {
        view.dismissDrawer();
    }

    @Override
    public void showFeedbackEmail() {
        view.openFeedbackEmail();
    }

    @Override
    public void showFeedbackChoice() {
        view.openFeedbackChoice();
    }

    @Override
    public void showFeedback() {
        view.openFeedback();
    }

    public boolean isDrawerOpen() {
        return drawerView.isOpen();
    }

    public void openDrawer() {
        drawerView.open();
    }

    public void closeDrawer() {
        drawerView.close();
    }

    public void checkVersionUpgrade(Intent intent) {
        // Runs only while the stored version code differs from 1062. If the part of the five-star
        // show-time value before the "_" is anything but -1 or 0, the value is reset to "1_" plus
        // the current time in milliseconds. Example: a stored "3_..." gives show = 3 and is
        // rewritten, while "0_..." is kept. A first part that is not an integer makes parseInt
        // throw. Saving 1062 afterwards makes later calls skip this block.
        if (AppPreferences.getLastVersionCode() != 1062) {
            int show = Integer.parseInt(AppPreferences.getFiveStarShowTime().split("_")[0]);
            if (show != -1 && show != 0) {
                AppPreferences.setFiveStarShowTime("1_" + System.currentTimeMillis());
            }

            AppPreferences.setLastVersionCode(1062);
        }
    }

    /**
     * Returns true when it handled the back press. An open drawer is simply closed. Otherwise, on
     * any screen but featured, a successful pop of the back stack also removes the current
     * fragment with a fade, moves the drawer highlight to 0 and switches the view back to
     * featured. It returns false when nothing was popped, leaving the press to the caller.
     */
    public boolean onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
            return true;
        }

        Fragment currentFragment = view.getCurrentFragment();
        int currentType = view.getCurrentType();
        if (!(currentFragment instanceof FeaturedFragment)) {
            // The context given to the constructor must be an Activity, or this cast fails.
            FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
            if (fragmentManager.popBackStackImmediate()) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                        .remove(currentFragment)
                        .commit();
                drawerView.switchSelection(0, currentType);
                view.switchFragment(0, true, null);
                return true;
            }
        }

        return false;
    }

    public void onResume() {
        register(context);
    }

    public void onCreate() {
        initOptional();
        // The view reports -1 when no fragment type is set, which means a fresh start. Any other
        // value is a restore: that fragment is shown again and highlighted with -1 as the old
        // position, so no row is deselected.
        int currentType = view.getCurrentType();
        boolean restored = -1 != currentType;
        Log.i("Home", restored ? "Home restored" : "Home created");

        if (restored) {
            view.switchFragment(currentType, true, null);
            drawerView.switchSelection(currentType, -1);
        }

        initDeferred();
        // first time
        if (AppPreferences.isFirstStart()) {
        }
    }

    public void setStatusBarColor(@ColorInt int color) {
        view.applyStatusBarColor(color);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Routes preference changes by key: a new notification or a change in the recent-game data
        // makes the view refresh the matching part.
        if ("KEY_ADD_GCM_NOTIFY".equals(key)) {
            view.onNotificationAdded();
        } else if ("KEY_RECENT_GAME_CACHED_TOTAL_DATA".equals(key)) {
            view.refreshRecentCount();
        } else if ("key_need_send_first_award".equals(key)) {
        }
    }

    private void initDeferred() {
    }

    private void initOptional() {
    }

    private void navigateTo(int newType) {
        showFragment(newType, null);
    }

    /**
     * If the requested type is already showing, nothing is switched; a non-null intent is passed
     * to the current fragment's onNewIntent instead, so it can update in place. For types 0 and 2,
     * a null current fragment skips that call.
     */
    private void showFragment(int newType, Intent intent) {
        int currentType = view.getCurrentType();
        Fragment currentFragment = view.getCurrentFragment();
        if (newType == currentType) {
            if (intent != null) {
                if (newType == 0) {
                    if (currentFragment != null) {
                        ((FeaturedFragment) currentFragment).onNewIntent(intent);
                    }
                } else if (2 == newType) {
                    if (currentFragment != null) {
                        ((AllGamesFragment) currentFragment).onNewIntent(intent);
                    }
                } else if (1 == newType) {
                    ((RecentFragment) currentFragment).onNewIntent(intent);
                }
            }

            return;
        }

        // For a different type, the drawer highlight moves before the view changes fragments.
        drawerView.switchSelection(newType, currentType);

        switch (newType) {
            case 1:
                view.switchFragment(newType, false, null);
                break;

            case 0:
                // Returning to featured first tries to pop the back stack. When that succeeds, the
                // current fragment is removed with a fade and the view switches with
                // isTransparentIntent set; otherwise it switches with the flag cleared.
                FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
                if (fragmentManager.popBackStackImmediate()) {
                    fragmentManager.beginTransaction().remove(currentFragment)
                            .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                            .commit();
                    view.switchFragment(0, true, null);
                } else {
                    view.switchFragment(0, false, null);
                }

                break;

            case 2:
                // Only type 2 forwards the intent, which carries the content type when it comes
                // from the drawer.
                view.switchFragment(newType, false, intent);
                break;

            default:
                break;
        }
    }

    public class TimeChangeReceiver extends MyBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
