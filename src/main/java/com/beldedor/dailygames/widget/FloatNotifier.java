/*
 * Shows a full-width overlay window near the top of the screen carrying a game title and text, and
 * reports each outcome through AnalyticsReporter. Callers store the game key, texts and tracking
 * id with setData, then call show, which inflates a fresh view, binds its two text views and adds
 * it to the WindowManager; dismiss removes it again. One clickable child reports a close event and
 * dismisses, while another reports a click, opens GameDetailsActivity for the stored game key and
 * dismisses. The showing flag is the shared state that keeps dismiss from removing a view twice.
 */
package com.beldedor.dailygames.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.beldedor.dailygames.analytics.AnalyticsReporter;
import com.beldedor.dailygames.ext.DeviceUtils;
import com.beldedor.dailygames.ext.ViewFinder;
import com.beldedor.dailygames.ui.GameDetailsActivity;
import com.casual.gameday.R;

public class FloatNotifier {
    private final static String TAG = FloatNotifier.class.getSimpleName();

    private View view = null;
    private TextView titleView;
    private TextView contentView;
    private WindowManager windowManager = null;
    private Context context = null;
    private boolean showing = false;
    private String title;
    private String content;
    private String gameKey;
    private String trackingId;

    public FloatNotifier(Context context) {
        // Keeps only the application context, so a notifier that outlives an activity does not
        // hold on to it; this is also why the launch intent below needs FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Only stores the values; show reads title and content, so calling show before setData leaves
     * them null, the setText calls throw, and the catch reports _GD_PUST_NO_OK instead of showing
     * anything.
     */
    public void setData(String gameKey, String title, String content, String trackingId) {
        StringBuffer temp = new StringBuffer(title);
        this.title = title;
        this.content = content;
        this.gameKey = gameKey;
        this.trackingId = trackingId;
    }

    public void show() {
        try {
            // A new view is inflated on each call, and createView rebinds titleView and
            // contentView to that view before they are filled below.
            view = createView(context);
            int topMargin = context.getResources().getDimensionPixelSize(R.dimen.dj);
            int horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.dh);
            int verticalMargin = context.getResources().getDimensionPixelSize(R.dimen.di);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // TYPE_SYSTEM_ALERT needs the overlay permission; without it addView throws, which
            // lands in the catch and is reported as a failure.
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            // These flags let touches outside the overlay reach the windows behind it and keep key
            // input away from the overlay.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.format = PixelFormat.TRANSLUCENT;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.width = DeviceUtils.getScreenWidth(context);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // The horizontal offset is half of what DeviceUtils.getNavigationBarHeight returns,
            // and the top offset comes from R.dimen.dj.
            params.x = DeviceUtils.getNavigationBarHeight() / 2;
            params.y = topMargin;
            params.gravity = Gravity.TOP;

            titleView.setText(title.toString());
            contentView.setText(content.toString());
            windowManager.addView(view, params);
            // showing becomes true only after addView succeeds, which the guard in dismiss relies
            // on.
            showing = true;
            AnalyticsReporter.trackPackageEvent("_GD_PUST_OK", trackingId);

        } catch (Throwable e) {
            Log.d(TAG, "error occur while show float notify!");
            AnalyticsReporter.trackPackageEvent("_GD_PUST_NO_OK", trackingId);
        }

    }

    public void dismiss() {
        // Both click handlers end here, so the guard keeps a second call from asking the
        // WindowManager to remove a view that is already gone.
        if (showing && view != null) {
            windowManager.removeView(view);
            showing = false;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    private View createView(Context context) {
        LayoutInflater mLayoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the layout root's own params; size and position come
        // only from the params built in show.
        View view = mLayoutInflater.inflate(R.layout.aw, null);

        ViewFinder.findView(view, R.id.fg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsReporter.trackPackageEvent("_GD_PUST_CLOSE", trackingId);
                dismiss();
            }
        });


        ViewFinder.findView(view, R.id.fe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsReporter.trackPackageEvent("_GD_PUST_CLICK", trackingId);
                AnalyticsReporter.trackActivitySwitch("GameDetailsActivity");
                // Passes the stored game key under key_game_key and the string 99 under key_from
                // to GameDetailsActivity.
                Intent intent = new Intent(FloatNotifier.this.context, GameDetailsActivity.class);
                intent.putExtra("key_game_key", gameKey);
                intent.putExtra("key_from", "99");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                FloatNotifier.this.context.startActivity(intent);

                dismiss();
            }
        });
        titleView = (TextView) ViewFinder.findView(view, R.id.fh);
        contentView = (TextView) ViewFinder.findView(view, R.id.fi);
        return view;
    }
}
