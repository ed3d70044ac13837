/*
 * Steps a float from one value to another on the main thread and reports each value to a
 * ProgressListener. start derives a frame count from the duration and a 15 ms frame interval, then
 * posts MSG_START. Each MSG_TICK reports the current value, schedules the next tick and advances
 * the value, either linearly or along an ease-out curve. When the value reaches the end it is
 * clamped and reported, and MSG_FINISH follows one frame later. stop clears running, so the next
 * tick reports through onTick and schedules nothing further.
 */
package com.beldedor.gamerunner.progress;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ProgressAnimator {

    public static final int MSG_START = 1;
    public static final int MSG_TICK = 2;
    public static final int MSG_FINISH = 3;
    public static final int MSG_STOP = 4;

    private ProgressListener listener;
    private Handler handler;

    /**
     * remainingFrames counts down only on the ease-out path; totalFrames keeps the starting count
     * that the curve needs.
     */
    private long remainingFrames;
    private long totalFrames;

    private float stepValue;
    private float currentValue;

    private long frameIntervalMs = 15;
    private long durationMs = 1000;

    private float fromValue = 0;
    private float toValue = 1;

    private boolean running = false;
    private boolean easeOut = false;

    public ProgressAnimator() {
        initHandler();
    }

    public void start() {

        // A call while a run is active is ignored, so callers stop first.
        if (handler != null && !running) {
            currentValue = fromValue;
            // 1200 ms gives 80 frames; a linear run from 0 to 100 then steps 1.25 per frame.
            remainingFrames = durationMs / frameIntervalMs;
            totalFrames = remainingFrames;
            float deltaValue = toValue - fromValue;
            stepValue = deltaValue / remainingFrames;
            // The time given is an absolute uptime of 10 ms, which has already passed, so
            // MSG_START is handled as soon as the main looper reaches it.
            handler.sendEmptyMessageAtTime(MSG_START, 10);
        }
    }

    public void stop() {
        running = false;
        handler.sendEmptyMessageAtTime(MSG_STOP, 10);
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setEaseOut(boolean easeOut) {
        this.easeOut = easeOut;
    }

    public void setRange(float s, float t) {
        fromValue = s;
        toValue = t;
    }

    public void setDuration(long d) {
        durationMs = d;
    }

    private void initHandler() {

        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {

                    case MSG_START:
                        // Ticks are scheduled only when a listener is set, so setListener must
                        // come before start.
                        running = true;
                        if (listener != null) {
                            listener.onStart();
                            handler.sendEmptyMessageDelayed(MSG_TICK, frameIntervalMs);
                        }
                        break;

                    case MSG_TICK:
                        if (listener != null) {

                            // A stopped run reports once through onTick and schedules no further
                            // tick, which ends the chain.
                            if (!running) {
                                listener.onTick(currentValue);
                            } else {
                                if (currentValue >= toValue) {
                                    currentValue = toValue;
                                    handler.sendEmptyMessageDelayed(MSG_FINISH, frameIntervalMs);
                                    listener.onProgress(currentValue);
                                } else {
                                    handler.sendEmptyMessageDelayed(MSG_TICK, frameIntervalMs);
                                    listener.onProgress(currentValue);

                                    if (easeOut) {

                                        // The curve is 1 - (1 - t)^8, where t is the share of
                                        // frames used; at t = 0.5 the value is already 99.6% of
                                        // the way.
                                        double normalizedTime = (double) (totalFrames - remainingFrames) / totalFrames;
                                        float fraction = (float) (1 - Math.pow(1 - normalizedTime, 8));
                                        remainingFrames--;
                                        // When remainingFrames reaches 0, t is 1 and the value
                                        // lands exactly on toValue, so the next tick clamps it and
                                        // schedules MSG_FINISH.
                                        currentValue = fraction * (toValue - fromValue) + fromValue;
                                    } else {
                                        currentValue = currentValue + stepValue;
                                    }
                                }
                            }
                        }
                        break;

                    case MSG_FINISH:
                        if (listener != null) {
                            listener.onFinish();
                        }
                        break;

                    case MSG_STOP:
                        // stop has already cleared running; this message clears it again on the
                        // main thread.
                        running = false;
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public interface ProgressListener {

        void onStart();

        void onTick(float span);

        void onFinish();

        void onProgress(float f);

    }
}
