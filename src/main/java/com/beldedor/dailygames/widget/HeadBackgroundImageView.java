/*
 * A web image drawn with a curved bottom edge. Each onDraw renders the normal image into an
 * offscreen bitmap the size of the view. It then fills a path with a shader over that bitmap. The
 * path is the view rectangle shortened by curveHeight, plus a quadratic bulge back toward the full
 * height. The previous bitmap is recycled before each new frame, and again on detach.
 */
package com.beldedor.dailygames.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.View;

import com.casual.gameday.R;

public class HeadBackgroundImageView extends WebImageView {
    private Path clipPath;
    private Bitmap buffer;
    private ShapeDrawable shapeDrawable = new ShapeDrawable();
    private float curveHeight;

    public HeadBackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = null;

        try {
            // With a dimension of 0, the default, the bottom edge is straight.
            a = context.obtainStyledAttributes(attrs, R.styleable.HeadBackgroundImageView);
            // 底部弧线的高度
            curveHeight = a.getDimension(0, 0);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
        initLayer();
    }

    private void initLayer() {
        // 初始化裁剪路径
        clipPath = new Path();
        // 使用软件渲染图层
        setLayerType(View.LAYER_TYPE_SOFTWARE, this.shapeDrawable.getPaint());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // 回收上一次的缓冲位图
        recycleBuffer();
        // 创建与视图同尺寸的缓冲位图
        buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bufferCanvas = new Canvas(buffer);
        bufferCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // 将图片绘制到缓冲位图
        super.onDraw(bufferCanvas);
        //位图着色器
        BitmapShader bitmapShader = new BitmapShader(buffer, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        // 获取View的边界
        Rect rect = new Rect();
        getDrawingRect(rect);
        // 去掉底部弧线高度的矩形
        RectF rectF = new RectF(rect.left, rect.top, rect.right, rect.bottom-curveHeight);
        // 重置裁剪路径
        clipPath.reset();
        // 生成底部为弧线的裁剪路径
        clipPath.addRect(rectF, Path.Direction.CW);
        // The curve runs from bottom-left to bottom-right; filling the path closes the area
        // between the curve and the rectangle's bottom edge.
        clipPath.moveTo(rectF.left, rectF.bottom);
        clipPath.quadTo(rectF.centerX(), rectF.bottom + curveHeight, rectF.right, rectF.bottom);
        // 使用路径形状生成着色对象
        shapeDrawable.setShape(new PathShape(clipPath, getWidth(), getHeight()));
        shapeDrawable.getPaint().setShader(bitmapShader);
        // 设置着色对象的边界
        shapeDrawable.setBounds(rect);
        // 绘制着色对象
        shapeDrawable.draw(canvas);
    }

    /**
     * Nulling the field after recycle keeps a later call from recycling the same bitmap twice.
     */
    private void recycleBuffer() {
        if (buffer != null && !buffer.isRecycled()) {
            buffer.recycle();
            buffer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycleBuffer();
    }
}
