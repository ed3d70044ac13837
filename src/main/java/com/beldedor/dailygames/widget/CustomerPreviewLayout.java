/*
 * Replaces its children with one image per preview URL, stacked vertically, each full width and
 * 230dp tall with a 6dp gap below.
 */
package com.beldedor.dailygames.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldedor.dailygames.util.AppUtils;

import java.util.List;

public class CustomerPreviewLayout extends LinearLayout {

    public Context context;

    public CustomerPreviewLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
    }

    public void setPreviews(List<String> previews) {
        // Earlier images are cleared so repeated calls do not accumulate; an empty list leaves the
        // layout empty.
        removeAllViews();

        // This one params object is shared by every added image.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                AppUtils.dipToPx(context, 230));
        lp.bottomMargin = AppUtils.dipToPx(context, 6);
        for (int i = 0; i < previews.size(); i++) {
            WebImageView previewImageView = new WebImageView(context);
            previewImageView.loadImage(previews.get(i));
            previewImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.addView(previewImageView, lp);
        }

    }
}
