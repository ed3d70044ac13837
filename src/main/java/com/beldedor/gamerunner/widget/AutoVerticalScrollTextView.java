/*
 * Shows one line of text at a time and scrolls the old line out and the new one in along the y
 * axis whenever the text changes. The switcher is its own factory for its child text views. It
 * installs a pair of ScrollAnimation objects that are built once at construction and share a 1200
 * ms accelerating timing. resetAnimations lets callers put that pair back if other animations were
 * set in between.
 */
package com.beldedor.gamerunner.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class AutoVerticalScrollTextView extends TextSwitcher implements ViewSwitcher.ViewFactory {

    private Context context;
    private ScrollAnimation inAnimation;
    private ScrollAnimation outAnimation;

    public AutoVerticalScrollTextView(Context context) {
        this(context, null);
    }

    public AutoVerticalScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        // The factory is set first because TextSwitcher builds its child views from it, and
        // setText needs those children to exist.
        this.setFactory(this);
        inAnimation = createAnimation(true, true);
        outAnimation = createAnimation(false, true);
        this.setInAnimation(inAnimation);
        this.setOutAnimation(outAnimation);
    }

    private ScrollAnimation createAnimation(boolean isIn, boolean isUp) {
        ScrollAnimation animation = new ScrollAnimation(isIn, isUp);
        animation.setDuration(1200);
        // With fill-after off, a view keeps no leftover translation once its animation ends.
        animation.setFillAfter(false);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    class ScrollAnimation extends Animation {

        private final boolean isUp;
        private final boolean isIn;
        private float pivotY, pivotX;
        private Camera camera;

        public ScrollAnimation(boolean isIn, boolean isUp) {
            this.isIn = isIn;
            this.isUp = isUp;
        }

        @Override
        public void initialize(int width, int height, int parentWidth,
                               int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            camera = new Camera();
            // Animation has no getWidth or getHeight, so these resolve to the enclosing switcher,
            // and the travel distance is the switcher's height.
            pivotY = getHeight();
            pivotX = getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime,
                                           Transformation t) {
            float centerX = pivotX;
            float centerY = pivotY;
            Camera camera = this.camera;

            final int derection = isUp ? 1 : -1;
            final Matrix matrix = t.getMatrix();
            camera.save();

            // The incoming offset runs from -height to 0 and the outgoing offset from 0 to height,
            // both times the direction sign. With a height of 40 and interpolatedTime 0.5, the
            // incoming view sits at -20 and the outgoing view at 20, so the two move together one
            // height apart.
            if (isIn) {
                camera.translate(0.0f, derection * pivotY * (interpolatedTime - 1.0f), 0.0f);
            } else {
                camera.translate(0.0f, derection * pivotY * (interpolatedTime), 0.0f);
            }
            camera.getMatrix(matrix);
            camera.restore();

            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }


    public void resetAnimations() {
        // These are identity checks, so the original pair is only reinstalled when the switcher
        // holds some other animation object.
        if(getInAnimation() != inAnimation) {
            setInAnimation(inAnimation);
        }
        if(getOutAnimation() != outAnimation) {
            setOutAnimation(outAnimation);
        }
    }

    @Override
    public View makeView() {
        final TextView views = new TextView(context);
        views.setGravity(Gravity.CENTER);
        // Each child gets 14 sp text on one line, cut with an end ellipsis when it does not fit.
        views.setTextSize(14);
        views.setSingleLine(true);
        views.setEllipsize(TextUtils.TruncateAt.END);
        views.setTextColor(Color.WHITE);
        return views;
    }

}
