/*
 * Hosts the home screen: it finds its views, hands control to a HomePresenter and then acts as the
 * presenter's view, swapping Featured, Recent and AllGames fragments into one container and
 * recoloring the app bar. The presenter is built after the views and receives each intent, both
 * the launch intent in onCreate and later ones through onNewIntent. switchFragment and
 * getCurrentType share one position mapping, and findCurrentFragment reads the container back so
 * the current page can be reported. Back presses go to the presenter first, and only when it
 * declines does the two-press exit apply.
 */
package com.beldedor.dailygames.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldedor.dailygames.app.AppContext;
import com.beldedor.dailygames.analytics.AnalyticsReporter;
import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.dialog.ExitConfirmDialog;
import com.beldedor.dailygames.dialog.FeedbackChoiceDialog;
import com.beldedor.dailygames.ext.BackgroundExecutor;
import com.beldedor.dailygames.ext.ViewFinder;
import com.beldedor.dailygames.fragments.AllGamesFragment;
import com.beldedor.dailygames.fragments.FeaturedFragment;
import com.beldedor.dailygames.fragments.LeakFreeFragment;
import com.beldedor.dailygames.fragments.RecentFragment;
import com.beldedor.dailygames.home.HomeContract;
import com.beldedor.dailygames.home.HomeDrawerView;
import com.beldedor.dailygames.home.HomePresenter;
import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.dailygames.widget.MyCoordinatorLayoutBehavior;
import com.casual.gameday.R;

import java.util.HashMap;

public class HomeActivity extends BaseActivity implements View.OnClickListener, HomeContract.ViewContract {

    private HomePresenter presenter;
    private HomeContract.DrawerContract drawerView;

    private View fragmentContainer;
    private View anchorView;
    private ImageView bannerImage;
    private RelativeLayout tipLayout;

    /**
     * 0 means no recent back press; 1 means the exit hint was shown and a second press within 2000
     * ms leaves the activity.
     */
    int backPressCount = 0;

    /**
     * Held in a static field, so it outlives the instance until onDestroy clears it.
     */
    private static AppBarLayout appBarLayout;
    private CoordinatorLayout coordinatorLayout;
    private TextView titleView;
    public Button actionButton;
    private TabLayout tabLayout;


    /**
     * A null pager hides the tab strip; otherwise the tabs are bound to the pager and made
     * scrollable before being shown.
     */
    public void setupTabs(final ViewPager pager) {
        boolean gone = pager == null;

        if (!gone) {
            tabLayout.setupWithViewPager(pager);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        tabLayout.setVisibility(gone ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2);

        ViewFinder.find(this, R.id.d8).setOnClickListener(this);
        coordinatorLayout = (CoordinatorLayout) ViewFinder.find(this, R.id.d1);
        bannerImage = (ImageView) ViewFinder.find(this, R.id.d9);
        ViewFinder.find(this, R.id.da).setOnClickListener(this);
        actionButton = (Button) ViewFinder.find(this, R.id.d5);
        actionButton.setOnClickListener(this);
        tipLayout = (RelativeLayout) ViewFinder.find(this, R.id.d6);
        // Any touch hides the tip; returning false leaves the event unconsumed, so other handlers
        // still receive it.
        tipLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                tipLayout.setVisibility(View.GONE);
                return false;
            }
        });
        // The tip appears once, because the first-start flag is cleared as soon as it is
        // displayed.
        if (CacheManager.isFirstStart()) {
            tipLayout.setVisibility(View.VISIBLE);
            CacheManager.markFirstStartDone();
        }


        drawerView = new HomeDrawerView(this);
        anchorView = ViewFinder.find(this, R.id.d3);
        fragmentContainer = ViewFinder.find(this, R.id.j);
        // Ties the fragment container's coordinated scrolling to anchorView.
        bindBehavior(fragmentContainer, anchorView);

        appBarLayout = (AppBarLayout) ViewFinder.find(this, R.id.d2);

        titleView = (TextView) ViewFinder.find(this, R.id.d_);
        titleView.setText(AppUtils.getMonthDayText());
        tabLayout = (TabLayout) ViewFinder.find(this, R.id.d4);

        // tabLayout, actionButton and appBarLayout are found before this point because
        // switchFragment and applyStatusBarColor use them.
        presenter = new HomePresenter(this, this, drawerView);
        presenter.onCreate();
        handleIntent(getIntent());

        // Slide transitions need API 21; older versions keep the window's default transitions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide t = new Slide();
            t.setSlideEdge(Gravity.LEFT);
            t.setDuration(getResources().getInteger(R.integer.d));
            getWindow().setReenterTransition(t);
            getWindow().setExitTransition(t);
        }
    }

    /**
     * The cast requires view to be a direct child of a CoordinatorLayout, whose layout params then
     * carry the behavior.
     */
    private void bindBehavior(View view, View anchor) {
        MyCoordinatorLayoutBehavior myCoordinatorLayoutBehavior = new MyCoordinatorLayoutBehavior(anchor);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                view.getLayoutParams();
        layoutParams.setBehavior(myCoordinatorLayoutBehavior);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() is replaced so that switchFragment builds Featured and Recent from the newest
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Portrait is enforced on every resume, but the request is only reissued when the
        // orientation differs.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        presenter.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }


    @Override
    public void onBackPressed() {

        // The presenter gets the first chance at the press; true means it handled it.
        if (!presenter.onBackPressed()) {

            // This check must come before the one below: on a first press the count is 0, so this
            // is skipped and the count only becomes 1 afterwards, which keeps the same press from
            // closing the activity.
            if (backPressCount == 1) {

                HashMap<String, String> data = new HashMap<>();

                AnalyticsReporter.trackEvent("_GD_EXIT", data);
                super.onBackPressed();
            }

            if (backPressCount == 0) {
                backPressCount = 1;

                showToast(R.string.hl);

                // a second back press within this window exits
                BackgroundExecutor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressCount = 0;

                    }
                }, 2000);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static app bar reference so it no longer points at this destroyed activity's
        // view.
        if (appBarLayout != null) appBarLayout = null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.a2;
    }

    @Override
    protected void initViews() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Opening the drawer also hides the banner.
            case R.id.d8:

                bannerImage.setVisibility(View.GONE);
                presenter.openDrawer();
                break;
            case R.id.da:
                presenter.hideDrawer();
                break;
            // Launches the cached daily game and dismisses the first-start tip if it is still
            // shown.
            case R.id.d5:

                AppUtils.openGame(AppContext.getInstance(), CacheManager.getDailyGameData());
                if (tipLayout.getVisibility() == View.VISIBLE) {
                    tipLayout.setVisibility(View.GONE);

                }
                break;


        }
    }

    @Override
    public void onNotificationAdded() {
    }

    @Override
    public void refreshRecentCount() {
    }

    @Override
    public void onDrawerShown() {


        bannerImage.setVisibility(View.GONE);
    }

    @Override
    public void dismissDrawer() {
        presenter.closeDrawer();
    }

    @Override
    public void openFeedbackEmail() {

        AppUtils.sendFeedbackEmail(this, getResources().getString(R.string.d9),
                getResources().getString(R.string.d8));
    }


    @Override
    public void openFeedbackChoice() {

        FeedbackChoiceDialog dialog = new FeedbackChoiceDialog(this);
        dialog.show();
    }

    @Override
    public void openFeedback() {

        ExitConfirmDialog dialog = new ExitConfirmDialog(this);

        dialog.show();


    }

    @Override

    public Fragment getCurrentFragment() {
        return findCurrentFragment();
    }

    /**
     * Positions 0, 1 and 2 map to Featured, Recent and AllGames, the same mapping
     * getCurrentType returns. Any other position returns without touching the app bar. When
     * isFragmentLoaded is true, only the tabs, button and app bar are updated.
     */
    @Override
    public void switchFragment(final int position, boolean isFragmentLoaded, Intent intent) {
        LeakFreeFragment toShow = null;
        switch (position) {
            case 0:
                tabLayout.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);

                if (!isFragmentLoaded) {
                    toShow = FeaturedFragment.newInstance(getIntent());
                }
                break;
            case 1:
                tabLayout.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                if (!isFragmentLoaded) {
                    toShow = RecentFragment.newInstance(getIntent());
                }
                break;
            case 2:
                tabLayout.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);
                // Only this case recolors the app bar; cases 0 and 1 leave whatever color it
                // already has.
                int allGamesStatusBarColor = -87008;
                applyStatusBarColor(allGamesStatusBarColor);
                if (!isFragmentLoaded) {
                    // Unlike cases 0 and 1, AllGames is built from the intent argument rather than
                    // from getIntent().
                    toShow = AllGamesFragment.newInstance(intent);
                }
                break;
            default:
                return;
        }
        // Runs for every valid position, even when no new fragment is created, so each switch
        // re-expands the bar.
        flingAppBar();
        if (toShow != null) {
            showFragment(toShow);
        }
    }

    // expands the app bar again
    private void flingAppBar() {
        appBarLayout.setExpanded(true);
    }

    @Override
    public int getCurrentType() {
        // Reverse of switchFragment's mapping: Featured 0, Recent 1, AllGames 2, and -1 when the
        // container is empty or holds any other fragment.
        Fragment fragment = findCurrentFragment();
        return fragment instanceof FeaturedFragment ? 0 : fragment instanceof AllGamesFragment ? 2
                : fragment instanceof RecentFragment ? 1
                : -1;
    }

    @Override
    public void onResult(HomeContract.PresenterContract event) {

    }


    /**
     * Only the app bar background changes here.
     */
    @Override
    public void applyStatusBarColor(@ColorInt int color) {

        appBarLayout.setBackgroundColor(color);
    }

    public HomePresenter getPresenter() {
        return presenter;
    }


    /**
     * Replaces whatever fragment currently occupies the container.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(R.id.j, fragment);

        transaction.setCustomAnimations(
                android.R.animator.fade_in,  // enter
                android.R.animator.fade_out  // exit
        );
        // The transaction joins the back stack only while the presenter reports Featured as
        // showing, so only then can popping restore the replaced fragment.
        if (presenter.isFeaturedShowing()) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    private Fragment findCurrentFragment() {
        FragmentManager fm = getFragmentManager();
        return fm.findFragmentById(R.id.j);
    }

    private void handleIntent(Intent intent) {
        // The version-upgrade check runs before the presenter's own intent handling.
        presenter.checkVersionUpgrade(intent);
        presenter.handleIntent(intent);
    }


}
