package com.beldedor.dailygames.ext;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.widget.TextView;

public class SnackbarUtils {
    /**
     * Makes, but does not show, a snackbar on the activity's content view. The duration is a
     * Snackbar constant (-1 is LENGTH_SHORT); the three colours are ARGB values.
     */
    public static Snackbar make(Activity activity, String message, int duration, int backgroundColor,
                                int textColor, int actionColor) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, duration);
        snackbar.getView().setBackgroundColor(backgroundColor);
        TextView textView = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        snackbar.setActionTextColor(actionColor);
        return snackbar;
    }
}
