/*
 * Keeps AppBarLayout's scrolling-view layout and fades a header view as the dependency view moves
 * up. Whether a view is a dependency is left entirely to the superclass. On each change, the
 * header's alpha is set from the dependency's top.
 */
package com.beldedor.dailygames.widget;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

public class MyCoordinatorLayoutBehavior extends AppBarLayout.ScrollingViewBehavior {

    private View headerView;

    public MyCoordinatorLayoutBehavior(View headerView) {
        super();
        this.headerView = headerView;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (super.layoutDependsOn(parent, child, dependency)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        final boolean superChange = super.onDependentViewChanged(parent, child, dependency);
        int top = dependency.getTop();
        if (headerView != null) {
            final int height = headerView.getHeight();
            // For a header 200 px tall, a top of 0 gives alpha 1, -100 gives 0.5 and -200 gives 0.
            headerView.setAlpha((top + height) * 1.0f / height);
        }
        return superChange;
    }
}
