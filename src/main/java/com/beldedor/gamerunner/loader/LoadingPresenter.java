/*
 * Drives the loading bar of the game runner screen and fires the launch callbacks once the bar
 * reaches 100. Progress arrives in one of two ways: download ratios passed to setProgressRatio set
 * a target that a smooth ProgressAnimator run chases, or start runs a fixed 1200 ms timed fill
 * when no target has been set. Both runs write into the shared progress field and the LoadingView,
 * and each path that lands on 100 hides the view, then calls onProgressComplete and onLaunch on
 * the listener. bindViews must run before anything touches loadingView, and release drops the
 * activity and listener so later completions fire no callbacks.
 */
package com.beldedor.gamerunner.loader;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.beldedor.gamerunner.callback.GameRunnerCallback;
import com.beldedor.gamerunner.model.GameInfo;
import com.beldedor.gamerunner.progress.ProgressAnimator;
import com.beldedor.gamerunner.widget.LoadingView;
import com.casual.gameday.R;

public class LoadingPresenter {

    private boolean ready = false;
    /**
     * Becomes true only when a run or a jump ends with the target at 100; the activity reads it
     * through isFinished to decide how the back key behaves.
     */
    private boolean finished = false;
    /**
     * These two flags tell updateTarget whether an animation owns the bar. timedRunning is set by
     * startTimedProgress and cleared only in advanceSmooth.
     */
    private boolean smoothRunning = false;
    private boolean timedRunning = false;

    private Activity activity;
    /**
     * targetProgress is the percentage, 0 to 100, that the bar is heading for; progress is the
     * value last shown.
     */
    private int targetProgress;
    private int progress;

    private ProgressAnimator timedAnimator;
    private ProgressAnimator smoothAnimator;

    private GameRunnerCallback listener;
    private LoadingView loadingView;
    private GameInfo gameInfo;

    /**
     * Returning false leaves every message to the Handler itself; the handler is handed out by
     * getMainHandler so callers can post work to the main thread.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    };
    private Handler mainHandler = new Handler(Looper.getMainLooper(), messageCallback);

    public LoadingPresenter(Activity activity, GameRunnerCallback listener, GameInfo info) {
        this.activity = activity;
        this.listener = listener;
        this.gameInfo = info;
    }

    public void bindViews() {
        // The view is cast to LoadingView, so the layout must hold that type under this id.
        loadingView = (LoadingView) activity.findViewById(R.id.g6);
        loadingView.setData(gameInfo);
        loadingView.setGameRunnerListener(listener);
    }

    public void release() {
        loadingView.stopTipRotation();
        activity = null;
        listener = null;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Animates from the current progress to targetProgress at 15 ms per percent, so 40 to 70 takes
     * 450 ms, which ProgressAnimator splits into 30 frames.
     */
    private void advanceSmooth() {
        timedRunning = false;
        smoothRunning = true;
        if (smoothAnimator == null) {
            smoothAnimator = new ProgressAnimator();
        }

        // Stopping first clears the animator's running flag, without which start would ignore the
        // new run.
        smoothAnimator.stop();

        smoothAnimator.setRange(progress, targetProgress);
        int delta = targetProgress - progress;
        smoothAnimator.setDuration(15 * delta);
        smoothAnimator.setEaseOut(true);
        smoothAnimator.setListener(new ProgressAnimator.ProgressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(float span) {
                progress = (int) span;
                loadingView.setProgress(progress);
            }

            @Override
            public void onFinish() {
                // The target may have risen during the run, in which case another run chases the
                // new value; otherwise completion counts only when the target is 100.
                if (progress < targetProgress) {
                    advanceSmooth();
                } else {
                    smoothRunning = false;
                    finished = targetProgress == 100;
                    if (finished) {
                        hideLoadingView();
                        if (listener != null) {
                            listener.onProgressComplete();
                            listener.onLaunch();
                        }
                    }
                }
            }

            @Override
            public void onTick(float span) {
            }
        });
        smoothAnimator.start();
    }

    /**
     * A timed run that is behind the new target is replaced by a smooth run. With neither a smooth
     * nor a timed run active, the bar jumps straight to the target.
     */
    private void updateTarget(int to) {
        // The target is stored first because advanceSmooth reads it to build its range.
        targetProgress = to;
        if (timedRunning && progress < targetProgress) {
            timedAnimator.stop();
            advanceSmooth();
        }

        // if the smooth or timed advance is in place, let it finish
        // otherwise go straight to the target
        if (!smoothRunning && !timedRunning) {
            // No animation owns the bar, so it jumps: a first ratio of 25 sets the bar to 25 at
            // once.
            progress = targetProgress;
            loadingView.setProgress(progress);
            finished = targetProgress == 100;
            if (finished) {
                hideLoadingView();
                if (listener != null) {
                    listener.onProgressComplete();
                    listener.onLaunch();
                }
            }
        }
    }

    public void startTimedProgress(long duration, int fromProgress, int toProgress) {
        if (timedAnimator == null) {
            timedAnimator = new ProgressAnimator();
        }
        timedAnimator.stop();
        timedAnimator.setEaseOut(true);
        timedAnimator.setDuration(duration);
        timedAnimator.setRange(fromProgress, toProgress);
        timedAnimator.setListener(new ProgressAnimator.ProgressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(float span) {
                progress = (int) span;
                loadingView.setProgress(progress);
            }

            @Override
            public void onFinish() {
                // The animator ends on exactly the range end, so a run to 100 casts back to 100
                // here; runs to any other end just stop.
                if (progress == 100) {
                    finished = true;

                    hideLoadingView();

                    if (listener != null) {
                        listener.onProgressComplete();
                        listener.onLaunch();
                    }
                }
            }

            @Override
            public void onTick(float span) {
            }
        });
        timedAnimator.start();
        timedRunning = true;
    }

    private void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    // shows package, orientation and name of the game for debugging
    public void showDebugInfo() {
        TextView infoText = (TextView) activity.findViewById(R.id.gf);
        if (infoText != null) {
            infoText.setVisibility(View.VISIBLE);
            String debug = ", pkg: " + gameInfo.packageName + ", horizontal: " +
                    gameInfo.orientation + ", name: " + gameInfo.gameName;
            infoText.setText(debug);
        }
    }

    /**
     * A targetProgress still at 0 means no download ratio has arrived, so a 1200 ms timed run
     * fills the bar; otherwise the target becomes 100 and updateTarget animates or jumps there.
     */
    public void start() {
        if (targetProgress == 0) {
            startTimedProgress(1200, 0, 100);
        } else {
            targetProgress = 100;
            updateTarget(targetProgress);
        }
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public void setProgressRatio(long progress, long max) {
        // Long arithmetic, then a cast: 512 of 2048 gives 25. max must be nonzero, since integer
        // division by zero throws ArithmeticException.
        targetProgress = (int) (progress * 100 / max);
        updateTarget(targetProgress);
    }

    public void stop() {

    }

    /**
     * Puts the loading view into its error state; the activity calls this during setup and when a
     * download fails.
     */
    public void onFinish() {
        loadingView.showError();
    }
}
