/*
 * Accepts download requests, keeps at most one waiting request per URL, and hands them one at a
 * time to a DownloadTask for which it acts as TaskCallback. submit or addAndStart adds a request,
 * and startNext creates a task for the head of the queue or resumes a stopped one. When the task
 * reports back through onTaskFinished, the next request is polled unless cancelAll has set the
 * paused flag. Tasks ask it whether the network is up, and it answers through NetworkUtils with
 * the app context.
 */
package com.beldedor.download;

import android.text.TextUtils;

import com.beldedor.dailygames.app.AppContext;
import com.beldedor.dailygames.network.NetworkUtils;
import com.common.log.Logger;

import java.util.ArrayList;

/**
 * Runs one DownloadTask at a time, with waiting requests in pending in FIFO order. startNext and
 * onTaskFinished are synchronized on the queue; cancelAll is not.
 */
public class DownloadQueue implements DownloadTask.TaskCallback {
    private ArrayList<DownloadRequest> pending = new ArrayList(4);
    private DownloadTask current = null;
    private boolean paused;

    public void submit(DownloadRequest req) {
        // Both url and savePath must be non-empty, or an IllegalArgumentException is thrown.
        if (!TextUtils.isEmpty(req.url) && !TextUtils.isEmpty(req.savePath)) {
            if (this.current != null && this.current.request != null) {
                // A request for the URL already downloading replaces the task's request, so later
                // progress goes to the new request's listener instead of the URL being queued a
                // second time.
                if (req.url.equals(this.current.request.url)) { //当前下载.
                    this.current.request = req;
                } else {
                    this.enqueue(req);
                }
            } else {
                this.enqueue(req);
            }

        } else {
            throw new IllegalArgumentException("The url or savepath is null or empty.");
        }
    }

    private void enqueue(DownloadRequest req) {
        try {
            String url = req.url;
            synchronized (this.pending) {  //避免重复添加
                // Any waiting request with the same URL makes the new one be dropped, so the
                // earlier request and its listener are kept.
                for (int i = this.pending.size() - 1; i >= 0; --i) {
                    DownloadRequest d = this.pending.get(i);
                    if (d != null && d.url != null && d.url.equals(url)) {
                        return;
                    }
                }
                this.pending.add(req);
            }
        } catch (Exception e) {
            // Failures are printed and not rethrown, so submit returns normally even when nothing
            // was queued.
            e.printStackTrace();
        }
    }

    /**
     * Cancels the current task, which deletes its record and saved file, and empties the queue.
     * The paused flag stops a late onTaskFinished from starting another task until startNext
     * clears it.
     */
    public void cancelAll() {
        if (this.current != null) {
            this.current.cancel();
            this.current = null;
        }

        this.pending.clear();
        this.paused = true;
    }

    public boolean isDownloading() {
        // False both when there is no task and when the current task stopped after a failed piece.
        return this.current != null && !this.current.isStopped();
    }

    public DownloadRequest getCurrentRequest() {
        return this.current == null ? null : this.current.request;
    }

    /**
     * Does nothing while pending is empty, unless a stopped current task exists. A running
     * current task is left alone, and a stopped one is resumed rather than replaced.
     */
    public synchronized void startNext() {
        int count;
        synchronized (this.pending) {
            count = this.pending.size();
        }

        Logger.info("===start down queue=== size: " + count);
        if (count > 0 || (this.current != null && this.current.isStopped())) {
            this.paused = false;
            if (this.current != null) {
                if (this.current.isStopped()) {
                    // The listener is set again before resuming, so the resumed task reports its
                    // finish to this queue.
                    this.current.listener = this;
                    this.current.resume();
                }
            } else {
                // When current is null, the condition above holds only through count > 0, so the
                // queue has a request to poll here.
                this.current = new DownloadTask(this.pollPending());
                this.current.listener = this;
                this.current.startDownload();
            }
        }

    }

    public boolean hasPending() {
        synchronized (this.pending) {
            return this.pending.size() > 0;
        }
    }

    /**
     * remove(0) throws on an empty list, so callers check hasPending or the count first.
     */
    private DownloadRequest pollPending() {
        synchronized (this.pending) {
            return this.pending.remove(0);
        }
    }

    public void addAndStart(DownloadRequest req) {
        this.submit(req);
        this.startNext();
    }

    @Override
    public synchronized void onTaskFinished() {
        // Cleared first so that with nothing left, or while paused, the queue is idle and
        // isDownloading returns false.
        this.current = null;
        if (!this.paused && this.hasPending()) {
            this.current = new DownloadTask(this.pollPending());
            this.current.listener = this;
            this.current.startDownload();
        }
    }

    @Override
    public synchronized boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(AppContext.getInstance());
    }

    /**
     * Callbacks that a request carries. DownloadTask calls them from pool threads, and the speed
     * passed to onProgress is in bytes per second, or 0 at the start.
     */
    static public interface DownloadListener {
        void onStart(DownloadRequest request);

        void onProgress(DownloadRequest request, long downloaded, long total, long speed);

        void onError(Exception e, int errorCode, DownloadRequest request);

        void onFinish(DownloadRequest request);
    }


}
