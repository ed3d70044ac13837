/*
 * Runs the home screen's side drawer. It looks up the drawer layout, its fixed menu rows and an
 * expandable category list, turns taps on them into presenter calls, and repaints the highlighted
 * row when the selection moves. The presenter must be supplied through onResult before any click
 * or drawer-open event arrives, because the handlers call it without a check. The recent row and
 * category picks are sent as intents carrying a fragment type (1 for recent, 2 plus a content
 * index for a category), and most handlers then close the drawer.
 */
package com.beldedor.dailygames.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldedor.dailygames.adapter.CategoryListAdapter;
import com.beldedor.dailygames.ext.BackgroundExecutor;
import com.beldedor.dailygames.ext.ViewFinder;
import com.beldedor.dailygames.util.ListHeights;
import com.casual.gameday.R;

public class HomeDrawerView implements DrawerLayout.DrawerListener,
        View.OnClickListener, ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener, HomeContract.DrawerContract {
    private Activity activity;

    private DrawerLayout drawer;
    private LinearLayout featuredItem;
    private LinearLayout recentItem;
    private TextView featuredLabel;
    private TextView recentLabel;
    private ImageView featuredIcon;
    private ImageView recentIcon;
    private View shareItem;
    private ExpandableListView categoryList;
    private CategoryListAdapter adapter;
    /**
     * Counts down taps on the version label, starting from 5; see the h1 case in onClick.
     */
    private int tapCount;
    private HomeContract.PresenterContract presenter;

    public HomeDrawerView(Activity activity) {
        this.activity = activity;

        drawer = ViewFinder.find(this.activity, R.id.d0);
        drawer.addDrawerListener(this);

        featuredItem = ViewFinder.find(this.activity, R.id.gl);
        featuredItem.setOnClickListener(this);

        featuredLabel = ViewFinder.find(this.activity, R.id.gn);
        featuredIcon = ViewFinder.find(this.activity, R.id.gm);
        ViewFinder.find(this.activity, R.id.gv).setOnClickListener(this);
        ViewFinder.find(this.activity, R.id.go).setOnClickListener(this);

        TextView versionTextView = ViewFinder.find(this.activity, R.id.h1);
        versionTextView.setText(String.format("V%s", "1.0.2"));
        versionTextView.setOnClickListener(this);

        shareItem = ViewFinder.find(this.activity, R.id.gs);
        shareItem.setOnClickListener(this);
        recentItem = ViewFinder.find(this.activity, R.id.go);
        recentItem.setOnClickListener(this);
        recentLabel = ViewFinder.find(this.activity, R.id.gq);
        recentIcon = ViewFinder.find(this.activity, R.id.gp);

        ViewFinder.find(this.activity, R.id.gv).setOnClickListener(this);
        ViewFinder.find(this.activity, R.id.gy).setOnClickListener(this);

        tapCount = 5;

        adapter = new CategoryListAdapter(this.activity);
        categoryList = ViewFinder.find(this.activity, R.id.gr);
        // The group indicator and dividers are removed, and the list height is set once here and
        // again after each expand or collapse.
        categoryList.setGroupIndicator(null);
        categoryList.setAdapter(adapter);
        categoryList.setOnGroupCollapseListener(this);
        categoryList.setOnGroupExpandListener(this);
        categoryList.setOnChildClickListener(this);
        categoryList.setDivider(null);
        ListHeights.setListViewHeight(categoryList);
    }

    @Override
    public void open() {
        drawer.openDrawer(Gravity.LEFT);
    }

    @Override
    public void close() {
        drawer.closeDrawers();
    }

    @Override
    public boolean isOpen() {
        return drawer.isDrawerOpen(Gravity.LEFT);
    }

    /**
     * Repaints in two passes: first the row at currentPosition gets back its unselected icon,
     * background and text colour, then newPosition is highlighted. Position 2 is the category
     * list, which gets no highlight here because onChildClick marks the chosen child itself;
     * leaving 2 clears that mark with -1. Any other value, such as the -1 the presenter passes on
     * restore, skips the matching pass.
     */
    @Override
    public void switchSelection(int newPosition, int currentPosition) {
        switch (currentPosition) {
            case 0:
                featuredIcon.setImageResource(R.drawable.eq);
                featuredItem.setBackgroundResource(R.drawable.ak);
                featuredLabel.setTextColor(activity.getResources().getColor(R.color.bo));
                break;

            case 1:
                recentIcon.setImageResource(R.drawable.f5);
                recentItem.setBackgroundResource(R.drawable.ak);
                recentLabel.setTextColor(activity.getResources().getColor(R.color.bo));
                break;

            case 2:
                // hide selected indicator for gamelist
                adapter.updateSelection(-1, categoryList);
                break;

            default:
                break;
        }

        switch (newPosition) {
            case 0:
                featuredIcon.setImageResource(R.drawable.er);
                featuredItem.setBackgroundColor(activity.getResources().getColor(R.color.b6));
                featuredLabel.setTextColor(activity.getResources().getColor(R.color.o));
                break;

            case 1:
                recentIcon.setImageResource(R.drawable.f6);
                recentItem.setBackgroundColor(activity.getResources().getColor(R.color.b6));
                recentLabel.setTextColor(activity.getResources().getColor(R.color.o));
                break;

            default:
                break;
        }
    }

    /**
     * Stores the presenter; the presenter's constructor calls this, so the handlers below can
     * reach it.
     */
    @Override
    public void onResult(HomeContract.PresenterContract result) {
        presenter = result;
    }

    /**
     * Routes taps by view id. Every case except gy and h1 closes the left drawer after handing the
     * action to the presenter. The go row goes through handleIntent with fragment type 1, so it
     * takes the same path as an incoming intent.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gl:
                presenter.showFeatured();
                closeDrawerView();
                break;

            case R.id.go:
                presenter.handleIntent(
                        new Intent().putExtra("extra.FRAGMENT_TYPE", 1));
                closeDrawerView();
                break;

            case R.id.gs:
                presenter.showFeedbackEmail();
                closeDrawerView();
                break;

            case R.id.gv:
                presenter.showFeedbackChoice();
                closeDrawerView();
                break;

            case R.id.gy:
                presenter.showFeedback();
                break;

            case R.id.h1:
                // The first tap (5 to 4) schedules a reset to 5 after 3000 ms, and a fifth tap
                // inside that window brings the count to 0, which also resets it to 5. Example:
                // taps at 0 s, 1 s and 2 s leave 2, and the scheduled reset at 3 s restores 5.
                if (tapCount > 0) {
                    tapCount--;
                    if (tapCount == 0) {
                        tapCount = 5;
                    } else if (tapCount == 4) {// after 3 seconds, set to default
                        BackgroundExecutor.schedule(new Runnable() {
                            @Override
                            public void run() {
                                tapCount = 5;
                            }
                        }, 3000l);
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Closes only the left drawer, while close() closes all drawers.
     */
    private void closeDrawerView() {
        drawer.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    /**
     * Fires each time the drawer finishes opening; the presenter passes this on to the screen
     * view.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        presenter.onDrawerOpened();
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // Expanding or collapsing a group changes how many rows show, so that group's height is
        // adjusted and then the whole list's height is set again.
        ListHeights.collapseGroupHeight(categoryList, groupPosition);
        ListHeights.setListViewHeight(categoryList);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        ListHeights.expandGroupHeight(categoryList, groupPosition);
        ListHeights.setListViewHeight(categoryList);
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        // Marks the tapped child as selected, then asks for fragment type 2 with the child index
        // as the content type. The group position is not sent. Returning false leaves the click
        // unconsumed.
        adapter.updateSelection(childPosition, categoryList);
        presenter.handleIntent(new Intent().putExtra("extra.FRAGMENT_TYPE", 2).putExtra("extra.CONTENT_TYPE", childPosition));
        closeDrawerView();
        return false;
    }
}
