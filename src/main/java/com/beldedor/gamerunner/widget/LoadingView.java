/*
 * Loading screen that shows a background picture, a progress bar with a percentage label, rotating
 * tips and a retry button, all taken from the inflated layout. setData and onFinishInflate can
 * arrive in either order, and whichever comes second fills the content from the GameInfo. When
 * there is more than one tip, a worker thread wakes every five seconds and posts a message to a
 * Handler, whose handleMessage advances to the next tip on the thread that created it. Retry
 * clicks are forwarded to the GameRunnerCallback if one is set.
 */
package com.beldedor.gamerunner.widget;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldedor.dailygames.ext.ViewFinder;
import com.beldedor.dailygames.ext.CollectionUtils;
import com.beldedor.gamerunner.callback.GameRunnerCallback;
import com.beldedor.gamerunner.model.GameInfo;
import com.casual.gameday.R;

import java.util.Locale;

public class LoadingView extends FrameLayout implements Handler.Callback, View.OnClickListener {
    private static final String TAG = LoadingView.class.getSimpleName();
    private static final int PROGRESS_COLORS[] = {0xFF30D9B3, 0xFF4ABDEE};

    private GameInfo loadingData;
    private GamePackImageView backgroundImage;
    private AutoVerticalScrollTextView tipsSwitcher;
    private View loadingLayer, contentLayer;
    private TextView titleText, hintText, progressText;
    private SeekBar progressBar;
    private TextView retryButton;
    private Handler tipHandler;
    private Thread tipThread;
    private boolean running = true;
    private int tipIndex = 0;

    private GameRunnerCallback listener;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setGameRunnerListener(GameRunnerCallback callback) {
        listener = callback;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Child lookups need the inflated layout, so the view fields stay null until this runs,
        // and setData only stores its argument before then.
        loadingLayer = ViewFinder.find(this, R.id.g8);
        contentLayer = ViewFinder.find(this, R.id.gb);
        titleText = (TextView) ViewFinder.find(this, R.id.gc);
        backgroundImage = (GamePackImageView) ViewFinder.find(this, R.id.g7);
        progressBar = (SeekBar) ViewFinder.find(this, R.id.ga);
        // the progress bar only displays progress; swallow user touches
        progressBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        retryButton = (TextView) ViewFinder.find(this, R.id.gd);
        retryButton.setOnClickListener(this);
        hintText = (TextView) ViewFinder.find(this, R.id.ge);
        progressText = (TextView) ViewFinder.find(this, R.id.g_);
        tipsSwitcher = (AutoVerticalScrollTextView) ViewFinder.find(this, R.id.g9);

        // This covers setData having been called before inflation finished.
        if (loadingData != null) {
            refreshContent();
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onRetry();
        }
    }

    public void setData(GameInfo gameInfo) {
        loadingData = gameInfo;
        // A non-null backgroundImage shows that onFinishInflate has run and the children exist.
        if (loadingData != null && backgroundImage != null) {
            refreshContent();
        }
    }

    public void showError() {
        // This needs the children found in onFinishInflate. It turns off the hint and content
        // layers and shows the loading layer with the retry text.
        retryButton.setText(R.string.i0);
        hintText.setVisibility(GONE);
        contentLayer.setVisibility(GONE);
        loadingLayer.setVisibility(VISIBLE);
    }

    public void setProgress(int progress) {
        String template = getResources().getString(R.string.fl);
        if(progressBar.getThumbOffset() != 0) {
            progressBar.setThumbOffset(0);
        }
        progressBar.setProgress(progress);
        // The label is the template text followed by the number and a literal percent sign. With a
        // template of "Loading " and progress 42, the label reads "Loading 42%".
        String text = String.format(Locale.getDefault(), "%1$s%2$d%%", template, progress);
        progressText.setText(text);
    }

    private void refreshContent() {
        String bkgUrl = null;

        if (!CollectionUtils.isEmpty(loadingData.loadTips)) {
            Log.d(TAG, "Loading tips: " + TextUtils.join("&", loadingData.loadTips));
            int size = loadingData.loadTips.size();
            // The first tip is shown at once, and the worker only starts when there is another tip
            // to rotate to.
            tipsSwitcher.setText(loadingData.loadTips.get(0));
            tipsSwitcher.setVisibility(VISIBLE);
            if (size > 1) {
                // The handler is bound to the looper of the thread running refreshContent, so tip
                // changes happen there and not on the worker.
                tipHandler = new Handler(this);
                startTipRotation();
            }
        } else {
            tipsSwitcher.setVisibility(GONE);
            progressText.setVisibility(VISIBLE);
        }

        // The first launcher image is preferred over the first preview. When neither list has
        // entries or the chosen string is empty, the background is left as it is.
        if (!CollectionUtils.isEmpty(loadingData.launchers)) {
            bkgUrl = loadingData.launchers.get(0);
        } else if(!CollectionUtils.isEmpty(loadingData.previews)) {
            bkgUrl = loadingData.previews.get(0);
        }
        if (TextUtils.isEmpty(bkgUrl)) {
            return;
        }
        this.backgroundImage.setImage(bkgUrl);
    }

    private void startTipRotation() {
        // A rotation already running is stopped, so one worker turns the tips.
        stopTipRotation();
        running = true;
        tipThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Posts message 0 every 5000 ms until stopTipRotation clears running and interrupts
                // this worker.
                while (running && !Thread.currentThread().isInterrupted()) {
                    SystemClock.sleep(5000);
                    tipHandler.sendEmptyMessage(0);
                }
            }
        });
        tipThread.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // The scroll animations are restored before the text changes so that the switch
                // plays them.
                tipsSwitcher.resetAnimations();
                // tipIndex keeps growing and the modulo wraps it. With three tips, the shown
                // indexes go 1, 2, 0, 1 and so on.
                tipIndex++;
                tipsSwitcher.setText(loadingData.loadTips.get(tipIndex % loadingData.loadTips.size()));
                break;
        }
        // Returning false lets the Handler run its own handleMessage after this one.
        return false;
    }

    public void stopTipRotation() {
        // This does nothing when no worker has been started.
        if (tipThread != null && !tipThread.isInterrupted()) {
            running = false;
            tipThread.interrupt();
        }
    }
}
