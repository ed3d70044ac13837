package com.beldedor.dailygames.ext.widget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.beldedor.dailygames.ext.DensityUtils;

public class ProgressDrawables {
    /**
     * An indeterminate spinner, 32dp square, that a ProgressBar starts as an Animatable.
     */
    public static Drawable create(Context context) {
        return new SpinnerDrawable(DensityUtils.dp2px(context, 32), DensityUtils.dp2px(context, 3));
    }

    /**
     * A 270° arc that turns once a second while running.
     */
    private static class SpinnerDrawable extends Drawable implements Animatable, Runnable {
        private static final long FRAME_MS = 16;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        private final int size;
        private float angle;
        private boolean running;

        SpinnerDrawable(int size, int stroke) {
            this.size = size;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xFF4CAF50);
        }

        @Override
        public void draw(Canvas canvas) {
            float inset = paint.getStrokeWidth() / 2;
            arc.set(getBounds());
            arc.inset(inset, inset);
            canvas.drawArc(arc, angle, 270, false, paint);
        }

        @Override
        public void run() {
            angle = (angle + 360f * FRAME_MS / 1000) % 360;
            invalidateSelf();
            if (running) {
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
            }
        }

        @Override
        public void start() {
            if (!running) {
                running = true;
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
            }
        }

        @Override
        public void stop() {
            running = false;
            unscheduleSelf(this);
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
