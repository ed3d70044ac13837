/*
 * Builds a loading indicator view in code: a horizontal, centered row with an indeterminate
 * progress spinner and, when text is given, a spacer and a single-line label. Sizes are derived
 * from a 4dp unit converted to pixels once. The entry points chain downward, from no text, to a
 * default ProgressDrawables drawable, to a caller-supplied drawable.
 */
package com.beldedor.dailygames.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.beldedor.dailygames.ext.DensityUtils;
import com.beldedor.dailygames.ext.widget.progress.ProgressDrawables;

public class LoadingDialog extends Dialog {
    public static View createLoadingView(Context context) {
        // Null text makes the builder skip the spacer and label, leaving only the spinner.
        return createLoadingViewWithText(context, null);
    }

    public static View createLoadingViewWithText(Context context, CharSequence text) {
        Drawable drawable = ProgressDrawables.create(context);
        return createLoadingViewWithDrawable(context, drawable, text);
    }

    public static View createLoadingViewWithDrawable(Context context, Drawable drawable, CharSequence text) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // All sizes are multiples of this unit; at density 2, dp4 = 8 px, so dp24 = 48 px and the
        // row's minimum height is 15 * 8 = 120 px.
        int dp4 = DensityUtils.dpToPx(metrics, 4);
        int dp24 = dp4 * 6;

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER);
        ll.setMinimumHeight(15 * dp4);
        ll.setPadding(dp24, 0, dp24, 0);

        ProgressBar progress = new ProgressBar(context);
        progress.setId(android.R.id.progress);
        progress.setIndeterminate(true);
        progress.setIndeterminateDrawable(drawable);
        // Spinner width is the drawable's intrinsic width, and its height adds 12dp (dp4 * 3) to
        // the intrinsic height.
        ll.addView(progress, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() + dp4 * 3);

        if (text != null) {
            View space = new Space(context);
            // A 24dp wide, 1px tall Space separates spinner and label horizontally.
            ll.addView(space, dp24, 1);
            TextView tvText = new TextView(context);
            tvText.setId(android.R.id.text1);
            tvText.setText(text);
            tvText.setSingleLine(true);
            // setTextSize without a unit treats 16 as scaled pixels.
            tvText.setTextSize(16);
            tvText.setTextColor(Color.BLACK);
            // Shifting left by one doubles dp4, giving 8dp of vertical padding.
            int dp8 = dp4 << 1;
            tvText.setPadding(0, dp8, 0, dp8);
            ll.addView(tvText);
        }
        return ll;
    }

    protected LoadingDialog() {
        super(null);
    }
}
