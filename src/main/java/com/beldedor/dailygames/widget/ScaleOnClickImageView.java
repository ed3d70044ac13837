/*
 * Image view that shrinks while pressed by feeding its touch and long-press events to a
 * TouchScaler, and that returns to full size whenever its animation is cleared. It also turns any
 * error during touch or drag dispatch into an unhandled event instead of letting it propagate.
 */
package com.beldedor.dailygames.widget;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ScaleOnClickImageView extends ImageView {
    private static final String TAG = ScaleOnClickImageView.class.getSimpleName();


    private TouchScaler scaler;
    public ScaleOnClickImageView(Context context) {
        // The shorter constructors chain to the three-argument one, so every path creates the
        // scaler.
        this(context, null);
    }

    public ScaleOnClickImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleOnClickImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        scaler = new TouchScaler(context, this);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ScaleOnClickImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        scaler = new TouchScaler(context, this);
    }

    // Any error thrown while dispatching is swallowed and the event reported as not handled
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean isDispatched = false;
        try {
            isDispatched = super.dispatchTouchEvent(event);
        } catch (Throwable e) {
        }
        return isDispatched;
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        boolean isDispatched = false;
        try {
            isDispatched = super.dispatchDragEvent(event);
        } catch (Throwable e) {
        }
        return isDispatched;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scaler sees every event first; its return value is ignored and the view's own
        // handling decides the result.
        scaler.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performLongClick() {
        // Tells the scaler a long press happened so the later release does not animate back; the
        // scaler in turn calls clearAnimation on this view, which resets the scale below.
        scaler.onLongPress();
        return super.performLongClick();
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        // Forcing a restore cancels any running scale animation and sets the scale straight back
        // to 1.
        scaler.restoreIfNeeded(true);
    }

    public TouchScaler getScaler() {
        return scaler;
    }
}
