/*
 * Animates a view's scale down to pressedScale on touch down and back to 1 on release, running at
 * most one ValueAnimator at a time. A host view passes its touch events to onTouchEvent and
 * reports long presses with onLongPress; a long press clears the target's animation and makes the
 * next release skip its animation, while a cancel clears the animation and that mark.
 * currentAnimator is the shared state: starting a new animation cancels the old one, and the end
 * listener clears the field.
 */
package com.beldedor.dailygames.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class TouchScaler {
    private final static String TAG = TouchScaler.class.getSimpleName();

    private float currentScale = 1f;
    private View target;
    private boolean pressed;
    private boolean longPressed;
    private Point touchDownPoint = new Point();
    private int touchSlop;

    /**
     * By default a press shrinks the view to 96 percent, and both directions take 30 ms.
     */
    private float pressedScale = 0.96f;
    private long pressDuration = 30;
    private long releaseDuration = 30;
    private Interpolator pressInterpolator;
    private Interpolator releaseInterpolator;

    public TouchScaler(Context context, View target) {
        final ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        this.target = target;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (event != null) {

            int action = event.getAction();
            // Any non-null event is reported as handled, even actions that are ignored; only a
            // null event returns false.
            result = true;
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            // Masking strips the pointer index, so secondary-pointer actions fall to the default
            // case and only the first pointer's down and final up animate.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    animatePress(false);
                    break;

                case MotionEvent.ACTION_DOWN:
                    touchDownPoint.set(x, y);
                    animatePress(true);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // When the target is a ScaleOnClickImageView, clearing its animation also
                    // resets its scale to 1.
                    target.clearAnimation();
                    longPressed = false;
                    break;

                default:
                    break;
            }
        }
        return result;
    }

    public boolean onLongPress() {
        target.clearAnimation();
        longPressed = true;
        return true;
    }

    public void restoreIfNeeded(boolean force) {
        if (force) {
            resetScale();
        }
    }

    void setScale(float scale) {
        currentScale = scale;
        target.setScaleX(currentScale);
        target.setScaleY(currentScale);
    }

    Animator currentAnimator;

    private void animatePress(boolean pressed) {
        // A release is dropped when no press was recorded or a long press already cleared the
        // animation; the long-press mark is reset here so the next press behaves normally.
        if (pressed == false && (this.pressed == false || this.longPressed == true)) {
            longPressed = false;
            return;
        }
        this.pressed = pressed;
        if (currentAnimator != null) {
            // Cancelling fires onAnimationEnd, which nulls currentAnimator before the new
            // animation is stored.
            currentScale = 1;
            currentAnimator.cancel();
        }
        startAnimation();
    }

    private void startAnimation() {
        // The animation starts from the fixed end of its range, not from currentScale: a release
        // while the press animation is at 0.98 jumps to 0.96 and then rises to 1.
        ValueAnimator animator = ValueAnimator.ofFloat(pressed ? 1.0f : pressedScale,
                pressed ? pressedScale : 1.0f);
        animator.setDuration(pressed ? pressDuration : releaseDuration);
        animator.setInterpolator(pressed ?
                (pressInterpolator != null ? pressInterpolator : new DecelerateInterpolator())
                : (releaseInterpolator != null ? releaseInterpolator : new DecelerateInterpolator
                ()));

        animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        setScale((float) animation.getAnimatedValue());
                    }
                });
        animator.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Runs on both completion and cancel, so a non-null currentAnimator means
                        // an animation is still in progress.
                        currentAnimator = null;
                    }
                });
        currentAnimator = animator;
        animator.start();
    }

    /**
     * Cancels before setting 1 so a running animator's next update cannot overwrite the reset.
     */
    private void resetScale() {
        if (currentAnimator != null) {
            currentAnimator.cancel();
            currentAnimator = null;
        }
        setScale(1);
    }
}
