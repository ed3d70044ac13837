/*
 * Image view that loads a URL with Glide, optionally rounding its corners and showing a
 * placeholder, and remembers the URL it last requested. Both load paths build a request with
 * center crop, GIF decoding for .gif URLs and a RoundedTransformation when the corner converts to
 * a nonzero pixel radius, then attach an ImageLoadListener that passes successful results to the
 * showDrawable hook. loadImage ties the request to the view's context, while loadWithManager uses
 * a manager built from AppContext and finishes through loadRequest.
 */
package com.beldedor.dailygames.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.beldedor.dailygames.app.AppContext;
import com.beldedor.dailygames.util.StringUtils;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.casual.gameday.R;

import java.lang.ref.WeakReference;

public class WebImageView extends ImageView {
    public static final String TAG = WebImageView.class.getSimpleName();

    String url;

    public WebImageView(Context context) {
        super(context);

    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

    }


    public static class ImageLoadListener implements RequestListener {
        private WeakReference<WebImageView> viewRef;

        /**
         * The view is held weakly, so a pending request does not keep a detached view alive; a
         * view that has been collected is simply skipped.
         */
        public ImageLoadListener(WebImageView imageView) {
            viewRef = new WeakReference<>(imageView);
        }

        @Override
        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
            return handleFailure(e, (String) model, target, isFirstResource);
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
            return handleReady((GlideDrawable) resource, (String) model, target, isFromMemoryCache, isFirstResource);
        }

        public boolean handleFailure(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            // Returning false lets Glide apply its normal failure handling to the target.
            return false;
        }

        public boolean handleReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache,
                                   boolean
                                           isFirstResource) {
            // showDrawable is an empty hook in this class; returning false still lets Glide place
            // the resource into the view itself.
            if (viewRef != null) {
                WebImageView imageView = viewRef.get();
                if (imageView != null) {
                    imageView.showDrawable(resource);
                }
            }
            return false;
        }

        @Override
        public boolean equals(Object o) {
            // Two values match only when o is a WebImageView whose url equals the url of the
            // referenced view; a collected view, a null url or any other type gives false.
            if (viewRef != null) {
                WebImageView imageView = viewRef.get();
                if (imageView != null && o instanceof WebImageView && imageView.url != null) {
                    return imageView.url.equals(((WebImageView) o).url);
                }
            }
            return false;
        }
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void loadImage(String url) {
        // Defaults to no rounding and the R.drawable.ed placeholder.
        loadImage(url, 0);
    }

    public void loadImage(String url, int corner) {
        loadImage(url, corner, R.drawable.ed);
    }

    public void loadImage(String url, int corner, int placeHolder) {
        try {
            // Uses the system display density, and the cast truncates the pixel radius.
            float scale = Resources.getSystem().getDisplayMetrics().density;
            // Density 2.75 with corner 4 gives 11 px.
            int cornerPx = (int) (scale * corner);
            this.url = url;
            DrawableTypeRequest<String> sr;
            sr = Glide.with(getContext()).load(url);
            // ALL caches both the source image and the transformed result on disk.
            sr.diskCacheStrategy(DiskCacheStrategy.ALL);
            // A placeholder of 0 means none is set.
            if (placeHolder != 0) {
                sr.placeholder(placeHolder);
            }
            sr.centerCrop();
            if (StringUtils.endsWithIgnoreCaseSafe(url, ".gif")) {
                sr.asGif();
            }
            // Corners that come to 0 px, such as corner 0, skip the transformation entirely.
            if (cornerPx != 0) {
                sr.transform(new RoundedTransformation(cornerPx));
            }
            sr.listener(new ImageLoadListener(this));
            sr.into(this);
        } catch (Exception e) {
            // Any exception while building or starting the request is printed and the load is
            // dropped, leaving the view as it was.
            e.printStackTrace();
        }
    }

    protected void showDrawable(GlideDrawable resource) {

    }

    public static class RoundedTransformation extends BitmapTransformation {
        int radius;

        public RoundedTransformation(int corner) {
            // BitmapTransformation needs a Context, so the application instance from AppContext is
            // passed.
            super(AppContext.getInstance());
            radius = corner;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth,
                                   int outHeight) {
            return roundBitmap(pool, toTransform);
        }

        /**
         * The output keeps the source size, ignoring outWidth and outHeight, and reuses a pooled
         * ARGB_8888 bitmap of that size when the pool has one.
         */
        private Bitmap roundBitmap(BitmapPool pool, Bitmap src) {
            if (src == null) {
                return null;
            }
            Bitmap output = pool.get(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            if (output == null) {
                output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            // CLAMP with a rectangle equal to the bitmap bounds paints the source one-to-one, so
            // only the rounded corners are left unpainted.
            BitmapShader shader = new BitmapShader(src, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);
            RectF rect = new RectF(0, 0, src.getWidth(), src.getHeight());
            canvas.drawRoundRect(rect, radius, radius, paint);
            return output;
        }

        @Override
        public String getId() {
            // Glide keys cached transformed results by this id, so each radius gets its own entry:
            // radius 11 gives the class name followed by 11.
            return getClass().getName() + Math.round(radius);
        }
    }

    /**
     * Unlike loadImage, the disk cache strategy is set later by loadRequest, after the listener
     * has been attached.
     */
    public void loadWithManager(String url, int corner, int placeHolder) {
        try {
            float scale = Resources.getSystem().getDisplayMetrics().density;
            int cornerPx = (int) (scale * corner);
            this.url = url;
            DrawableTypeRequest<String> sr;
            sr = getDrawableRequestManager().load(url);

            if (placeHolder != 0) {
                sr.placeholder(placeHolder);
            }
            sr.centerCrop();
            if (StringUtils.endsWithIgnoreCaseSafe(url, ".gif")) {
                sr.asGif();
            }
            if (cornerPx != 0) {
                sr.transform(new RoundedTransformation(cornerPx));
            }
            sr.listener(new ImageLoadListener(this));
            loadRequest(sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadRequest(DrawableTypeRequest drawableTypeRequest) {
        // Applies ALL disk caching and center crop, then loads the request into this view.
        drawableTypeRequest.diskCacheStrategy(DiskCacheStrategy.ALL).into(this);
        drawableTypeRequest.centerCrop().into(this);
    }

    public RequestManager getDrawableRequestManager() {
        // A manager built from the application context follows the application's lifecycle rather
        // than an activity's.
        return Glide.with(AppContext.getInstance());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
