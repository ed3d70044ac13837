/*
 * A game icon tile that builds its four children in code once inflated: a web image filling the
 * tile, a frame overlay, a centered resource image and a bottom caption strip. setImageResource
 * shows only the resource image. setImageUrl loads the URL into the web image, hides the frame and
 * the resource image, and shows the caption only when asked. Both setters need onFinishInflate to
 * have run, because the children are created there.
 */
package com.beldedor.dailygames.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldedor.dailygames.app.AppContext;
import com.beldedor.dailygames.util.StringUtils;
import com.casual.gameday.R;

public class GameIconView extends RelativeLayout {

    private WebImageView iconImage;
    private TextView captionView;
    private ImageView frameView;
    private ImageView resourceImage;

    public GameIconView(Context context) {
        super(context);
    }

    public GameIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Uses system display metrics: 3 dp of caption padding is 6 px at a density of 2.0.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int padding = (int) (3 * displayMetrics.density);
        // All children are built with the application context rather than this view's context.
        iconImage = new WebImageView(AppContext.getInstance());
        captionView = new TextView(AppContext.getInstance());
        frameView = new ImageView(AppContext.getInstance());
        resourceImage = new ImageView(AppContext.getInstance());

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        iconImage.setLayoutParams(params);
        frameView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frameView.setBackgroundResource(R.drawable.b3);

        LayoutParams centerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        centerParams.addRule(CENTER_IN_PARENT);
        resourceImage.setLayoutParams(centerParams);

        LayoutParams capParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        capParams.addRule(ALIGN_PARENT_BOTTOM);
        captionView.setLayoutParams(capParams);
        captionView.setPadding(0, padding, 0, padding);
        captionView.setVisibility(GONE);
        captionView.setGravity(Gravity.CENTER);
        captionView.setTextColor(Color.parseColor("#FFFFFF"));
        captionView.setBackgroundResource(R.drawable.b2);
        captionView.setText(R.string.ex);

        // The order of addView sets the stacking: later children draw over earlier ones, so the
        // caption sits on top.
        addView(iconImage);
        addView(frameView);
        addView(resourceImage);
        addView(captionView);
    }

    /**
     * The web image keeps whatever it last loaded underneath; only the frame and the caption are
     * hidden.
     */
    public void setImageResource(int resId) {
        frameView.setVisibility(GONE);
        captionView.setVisibility(GONE);
        resourceImage.setVisibility(VISIBLE);
        resourceImage.setImageResource(resId);
    }

    public void setImageUrl(String url, boolean hasCaption) {
        // GIF URLs pass 12 instead of 0 as the second argument; both use the same drawable
        // resource.
        boolean isGif = StringUtils.endsWithIgnoreCaseSafe(url, ".gif");

        if (isGif) {
            iconImage.loadWithManager(url, 12, R.drawable.eh);
        } else {
            iconImage.loadWithManager(url, 0, R.drawable.eh);
        }
        resourceImage.setVisibility(GONE);
        // Both setters hide the frame, so it is visible only until the first setter call.
        frameView.setVisibility(GONE);
        captionView.setVisibility(GONE);
        if (hasCaption) {
            captionView.setVisibility(VISIBLE);
        }
    }
}
