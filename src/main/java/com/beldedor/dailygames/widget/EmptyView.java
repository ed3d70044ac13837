/*
 * Placeholder view that switches between a loading spinner, an icon with an optional message, or
 * hiding itself, according to a State set through setState. applyState derives every child's
 * visibility from the current state, so callers only set the state.
 */
package com.beldedor.dailygames.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldedor.dailygames.app.LoadingDialog;
import com.casual.gameday.R;

public final class EmptyView extends LinearLayout {

    public static enum State {
        LOADING,
        NO_DATA,
        SERVER_ERROR,
        NETWORK_ERROR,
        HIDE
    }

    /**
     * Cached State.values(), filled by the first constructor call and shared by all instances.
     */
    public static State[] stateValues;
    private State state = State.LOADING;
    private View loadingView;
    TextView messageView;
    private ImageView iconView;
    int offsetY = 0;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (stateValues == null) {
            stateValues = State.values();
        }
        LayoutInflater.from(context).inflate(R.layout.ao, this, true);

        loadingView = LoadingDialog.createLoadingView(context);
        // Index 0 places the spinner above the inflated icon and message.
        addView(loadingView, 0);
        iconView = (ImageView) findViewById(R.id.ew);

        messageView = (TextView) findViewById(R.id.ex);
        setOrientation(VERTICAL);
    }

    public ImageView getImageView() {
        return iconView;
    }

    private void applyState() {

        // Reset on each call, so only NO_DATA moves the icon and every other state puts it back at
        // 0.
        offsetY = 0;

        switch (state) {
            case LOADING:
                setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);

                break;
            case NO_DATA:
                // Lifts the icon by 40dp, which is -80px at density 2.
                offsetY = -(int) (40 * getContext().getResources().getDisplayMetrics().density);
                setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
                iconView.setBackgroundResource(R.drawable.ej);
                messageView.setVisibility(GONE);
                break;
            // SERVER_ERROR and NETWORK_ERROR show the same icon and message.
            case SERVER_ERROR:
                setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
                iconView.setBackgroundResource(R.drawable.ei);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(R.string.hn);
                break;
            case NETWORK_ERROR:
                setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
                iconView.setBackgroundResource(R.drawable.ei);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(R.string.hn);
                break;
            case HIDE:
                setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                break;
        }

        // Comparing first skips a redundant translation update; the current translation is
        // truncated to int for the comparison.
        if (offsetY != (int) iconView.getTranslationY()) {
            iconView.setTranslationY(offsetY);
        }
    }

    public final State getState() {
        return state;
    }

    public final void setState(State state) {
        // The state is stored before it is applied, so if applyState fails the exception is
        // swallowed while getState still reports the new state.
        this.state = state;
        try {
            applyState();
        } catch (Exception ignored) {
        }
    }

}
