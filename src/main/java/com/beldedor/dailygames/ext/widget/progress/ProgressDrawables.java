package com.beldedor.dailygames.ext.widget.progress;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

public class ProgressDrawables {
    /**
     * The platform's animated, indeterminate spinner, with the size a default ProgressBar gives it.
     */
    public static Drawable create(Context context) {
        return new ProgressBar(context).getIndeterminateDrawable();
    }
}
