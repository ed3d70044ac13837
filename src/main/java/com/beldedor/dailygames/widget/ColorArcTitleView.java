/*
 * Draws a colored header made of a filled rectangle down to arcTop and a curved bottom edge that
 * bulges down to the view's full height, optionally filled with a diagonal gradient. onLayout
 * refreshes the size fields that onDraw reads.
 */
package com.beldedor.dailygames.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.casual.gameday.R;

public class ColorArcTitleView extends View {
    int arcColor;  //the color in the arc
    private int gradientStartColor, gradientEndColor;
    private int titleHeight;


    private int arcTop;
    private Path arcPath = new Path();
    /**
     * Starts as the screen width and becomes the view's own width after the first changed layout.
     */
    private int viewWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    private Paint paint = new Paint();

    public ColorArcTitleView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        TypedArray ta = context.obtainStyledAttributes(attrs, com.beldedor.dailygames.R.styleable.ColorArcTitleView);
        // Styleable indices 0, 1 and 2 give the arc color and the two gradient colors; the
        // gradient colors default to 0, which disables the gradient.
        arcColor = ta.getColor(0, getResources().getColor(R.color.d1));
        paint.setColor(arcColor);
        gradientStartColor = ta.getColor(1, 0);
        gradientEndColor = ta.getColor(2, 0);
        // titleHeight is still 0 here, so arcTop starts at minus 5dp until onLayout recomputes it.
        arcTop = (int) (titleHeight - 5 * getContext().getResources().getDisplayMetrics().density);
    }


    public void setColor(@ColorInt int color) {
        paint.setColor(color);
        invalidate();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            viewWidth = getWidth();
            titleHeight = getHeight();
            // arcTop sits 5dp above the bottom edge; with a height of 100px at density 2 it is 90.
            arcTop = (int) (titleHeight - 5 * getContext().getResources().getDisplayMetrics().density);
        }
    }
    /**
     * Overwrites titleHeight with the layout-param height, which the next draw uses until a
     * changed layout resets it.
     */
    public int getTitleHeight(){
        ViewGroup.LayoutParams lp=this.getLayoutParams();
        titleHeight=lp.height;
        return titleHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (gradientStartColor != 0 && gradientEndColor != 0) {
            // A new shader is built on every draw, and once set it supplies the fill instead of
            // the color given to setColor.
            paint.setShader(new LinearGradient(0, 0, viewWidth, titleHeight, gradientStartColor, gradientEndColor, Shader.TileMode.MIRROR));
        }
        canvas.drawRect(0, 0, viewWidth, arcTop, paint);
        arcPath.reset();
        arcPath.moveTo(0, arcTop);
        // The control point lies twice the remaining gap below arcTop, so the curve's midpoint
        // lands exactly on the bottom: with arcTop 90 and height 100, control y is 110 and the
        // midpoint y is 0.25·90 + 0.5·110 + 0.25·90 = 100.
        arcPath.quadTo(viewWidth * .5f, arcTop + (titleHeight - arcTop) * 2, viewWidth, arcTop);
        paint.setAntiAlias(true);
        canvas.drawPath(arcPath, paint);
    }

}
