/*
 * Image view that loads an image, or a single frame from a video, through Glide and skips the
 * request when the same path is already shown. The last requested path is kept in url, and isVideo
 * records whether that path was a video. When pressEffect is on, the view handles touches itself:
 * a down tints the drawable, moving past the touch slop cancels the pending click, and an up or
 * cancel clears the tint. An up also fires performClick if the click is still pending. Subclasses
 * can change how image requests are built and started by overriding createRequest and loadInto.
 */
package com.beldedor.gamerunner.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.beldedor.dailygames.util.AppUtils;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;

public class GamePackImageView extends ImageView {

    protected String url;
    protected Context context;
    protected boolean isVideo;

    boolean pressEffect;
    boolean clickPending = true;
    private float downX = 0;
    private float downY = 0;
    private int touchSlop;

    public GamePackImageView(Context context) {
        this(context, null);
    }

    public GamePackImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Glide requests use the application context, so their lifecycle is tied to the
        // application rather than to an activity.
        this.context = context.getApplicationContext();
        touchSlop = ViewConfiguration.get(this.context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        // With the press effect on, every event is consumed here and the default click and
        // long-press handling is bypassed.
        if (pressEffect) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    clickPending = true;
                    downX = event.getX();
                    downY = event.getY();
                    applyPressedFilter();
                    break;

                case MotionEvent.ACTION_UP:
                    // There is no break here, so after a click the case falls through and the tint
                    // is cleared on up as well as on cancel.
                    if (clickPending) {
                        performClick();
                    }
                case MotionEvent.ACTION_CANCEL:
                    clearPressedFilter();
                    break;

                case MotionEvent.ACTION_MOVE:
                    boolean canceled = false;
                    float offsetX = event.getX() - downX;
                    float offsetY = event.getY() - downY;
                    // Movement past the slop on either axis cancels the click. With a slop of 8
                    // px, a 10 px sideways drag clears clickPending, and it stays false until the
                    // next down.
                    if (Math.abs(offsetX) > touchSlop) {
                        canceled = true;
                    } else if (Math.abs(offsetY) > touchSlop) {
                        canceled = true;
                    }
                    if (canceled) {
                        clickPending = false;
                    }
                    break;

            }
        } else {
            ret = super.onTouchEvent(event);
        }
        return ret;
    }

    public void setImage(String url) {
        if (!AppUtils.objectEquals(url, this.url)) {
            isVideo = false;
            this.url = url;
            loadInto(createRequest(url));
        }
    }

    public void loadVideo(String filePath, String dataSource) {
        // The duplicate check uses filePath while the frame is loaded from dataSource, which is
        // why setVideo passes the same string for both.
        if (!AppUtils.objectEquals(this.url, filePath)) {
            isVideo = true;
            this.url = filePath;
            FileDescriptorBitmapDecoder videoBitmapDecoder = new FileDescriptorBitmapDecoder(
                    new VideoBitmapDecoder(1000 * 1000),
                    Glide.get(context).getBitmapPool(),
                    DecodeFormat.PREFER_ARGB_8888);

            Glide.with(context)
                    .load(dataSource)
                    .asBitmap()
                    .videoDecoder(videoBitmapDecoder)
                    .into(this);
        }
    }

    public void setVideo(String videoPath) {
        loadVideo(videoPath, videoPath);
    }

    public String getUrl() {
        return url;
    }

    protected void loadInto(DrawableTypeRequest request) {
        request.diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(this);
    }

    protected DrawableTypeRequest createRequest(String imgUrl) {
        return Glide.with(context)
                .load(imgUrl);
    }

    private void applyPressedFilter() {
        Drawable drawable = getDrawable();
        // When no image is set, this falls back to the background. clearPressedFilter does the
        // same lookup, so it clears the same drawable.
        if (drawable == null) {
            drawable = getBackground();
        }
        if (drawable != null) {
            drawable.setColorFilter(0xcc545c69, PorterDuff.Mode.MULTIPLY);
        }
    }

    private void clearPressedFilter() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            drawable = getBackground();
        }
        if (drawable != null) {
            drawable.clearColorFilter();
        }
    }
}
