/*
 * Holds an icon, two texts and a button found among its inflated children, lets the caller recolor
 * them with applyTheme, and forwards taps on the button to an optional ButtonListener as
 * clickTryAgain.
 */
package com.beldedor.dailygames.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldedor.dailygames.ext.ViewFinder;
import com.casual.gameday.R;

public class NotInternetView extends LinearLayout implements View.OnClickListener {

    private ImageView icon;
    private TextView titleView;
    private TextView messageView;
    private Button retryButton;
    private ButtonListener listener;
    public NotInternetView(Context context) {
        super(context);
    }

    public NotInternetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotInternetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up only here, after inflation, so applyTheme called before inflation
        // finishes meets null fields; the inflated layout must contain hl, hm, hn and ho.
        icon = (ImageView) ViewFinder.findView(this, R.id.hl);
        titleView = (TextView) ViewFinder.findView(this, R.id.hm);
        messageView = (TextView) ViewFinder.findView(this, R.id.hn);
        retryButton = (Button) ViewFinder.findView(this, R.id.ho);

        retryButton.setOnClickListener(this);
    }

    public void setButtonListener(ButtonListener listener) {
        this.listener = listener;
    }

    public void applyTheme(int iconRes, int titleColor, int messageColor) {
        // Sets the icon as the view background rather than its image source, and changes only the
        // text colors of the two labels.
        icon.setBackgroundResource(iconRes);
        titleView.setTextColor(titleColor);
        messageView.setTextColor(messageColor);
    }

    public interface ButtonListener {
        void clickTryAgain();
    }

    @Override
    public void onClick(View v) {
        // Only the ho button has this view as its click listener, and with no listener set the tap
        // does nothing.
        switch (v.getId()) {

            case R.id.ho:
                if (listener != null) {
                    listener.clickTryAgain();
                }
                break;

        }

    }
}
