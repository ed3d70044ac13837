/*
 * Downloads one request into its savePath by splitting it into byte-range pieces that a PieceStore
 * tracks and that PieceThread runnables fetch on DownloadExecutor's pool. startDownload works off
 * the caller's thread: it loads the saved record for the URL, or builds a fresh layout from
 * request.size, then starts the pieces. resume reuses the store it already has. Pieces report
 * bytes through onBytesRead, which advances the store, saves it at most once a second and reports
 * progress with speed. onPieceFinished reports the finish or the error and tells the TaskCallback,
 * normally DownloadQueue, to move on. cancel deletes the record and the file, while pause saves
 * the record.
 */
package com.beldedor.download;

import com.common.log.Logger;

import java.io.File;
import java.util.Vector;

public class DownloadTask implements PieceThread.PieceListener {
    /**
     * Static, so it is shared by every task. Zero means the next byte report only starts the
     * one-second save timer.
     */
    private static long  lastSaveTime = 0l;  // 最近一次保存进度时间
    protected DownloadRequest request;
    protected TaskCallback listener;
    private PieceStore store;    // 切片管理器
    private Vector<PieceThread> pieceThreads = new Vector();
    /**
     * Set by stopAll and cleared by resume. While it is set, byte and finish reports are ignored,
     * and a startDownload still waiting in the pool returns without doing anything.
     */
    private boolean stopped;
    private boolean finished;
    private long totalLength = 0l;
    private long downloaded = 0l;
    /**
     * Start time and byte count of the speed window. With 500000 bytes counted over 2000 ms, the
     * reported speed is 250000 bytes per second.
     */
    private long windowStart;
    private long windowBytes;
    private static boolean globalPaused;
    /**
     * Points at request.savePath itself: pieces write into this file directly, and cancel deletes
     * it.
     */
    private File tempFile;

    public DownloadTask(DownloadRequest req) {
        this.request = req;
        this.stopped = false;
    }

    private void resetWindow() {
        this.windowStart = System.currentTimeMillis();
        this.windowBytes = 0l;
    }

    /**
     * With a store already loaded, a complete download is finished at once, and otherwise the
     * pieces restart from the store's in-memory progress. Without a store, because startDownload
     * never got to run, the download starts from scratch.
     */
    void resume() {
        try {
            this.stopped = false;
            this.finished = false;
            if (this.store != null) {
                if (this.store.isComplete()) {
                    this.store.deleteRecord();
                    this.notifyFinished();
                    if (this.listener != null) {
                        this.listener.onTaskFinished();
                    }
                } else {
                    this.totalLength = this.store.getTotalLength();
                    this.downloaded = this.store.getDownloadedLength();
                    this.resetWindow();
                    this.startPieces();
                    this.notifyProgress(this.downloaded, this.totalLength, 0l);
                }
            } else {
                this.startDownload();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Code 1001 marks failures in resume, while startDownload uses 1002.
            this.notifyError(e, 1001);
        }
    }

    void startDownload() {
        // The store's file I/O and the piece setup run on a pool thread, not on the caller's
        // thread.
        DownloadExecutor.runInPool(new Runnable() {
            @Override
            public void run() {
                Logger.info("startDown: " + DownloadTask.this.request.url);
                // A task cancelled before this runs stays stopped.
                if (DownloadTask.this.stopped) {
                    return;
                }
                DownloadTask.this.finished = false;
                // The PieceStore constructor reads the record at savePath plus ".tmp". restored is
                // true only when that record belongs to this URL.
                DownloadTask.this.store = new PieceStore(DownloadTask.this.request.url, DownloadTask.this.request.savePath);
                DownloadTask.this.downloaded = 0l;

                if (!DownloadTask.this.store.restored) {
                    try {
                        // The total length comes from the request, not from the server, and the
                        // piece layout is built from it.
                        DownloadTask.this.totalLength = DownloadTask.this.request.size;
                        Logger.info("set contentLength by fileSize: " + DownloadTask.this.totalLength);

                        DownloadTask.this.resetWindow();
                        DownloadTask.this.initPieces(DownloadTask.this.totalLength);
                        // Reset so that the first byte report starts a fresh one-second save
                        // interval.
                        DownloadTask.lastSaveTime = 0l;
                        // Saved before any piece starts, so a restart finds the layout even if no
                        // bytes ever arrive.
                        DownloadTask.this.store.saveRecord();
                        DownloadTask.this.startPieces();
                        DownloadTask.this.notifyProgress(DownloadTask.this.downloaded, DownloadTask.this.totalLength, 0l);
                    } catch (Exception e) {
                        e.printStackTrace();
                        DownloadTask.this.notifyError(e, 1002);
                    }

                } else {
                    try {
                        DownloadTask.this.totalLength = DownloadTask.this.store.getTotalLength();
                        DownloadTask.this.downloaded = DownloadTask.this.store.getDownloadedLength();
                        // A restored record can already be complete, for example when the app
                        // stopped after the last byte but before the record was deleted.
                        if (DownloadTask.this.store.isComplete()) {
                            DownloadTask.this.store.deleteRecord();
                            DownloadTask.this.notifyFinished();
                            if (DownloadTask.this.listener != null) {
                                DownloadTask.this.listener.onTaskFinished();
                            }
                        } else {
                            DownloadTask.this.resetWindow();
                            DownloadTask.this.startPieces();
                            DownloadTask.this.notifyProgress(DownloadTask.this.downloaded, DownloadTask.this.totalLength, 0l);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DownloadTask.this.notifyError(e, 1002);
                    }

                }
            }
        });
    }

    /**
     * Builds a single piece. diff equals totalLength and the loop runs once with i = 0, so the
     * else branch sets end to totalLength - 1. For a totalLength of 1000 this gives one piece
     * 0..999. For a totalLength of 0, end is -1 and startPieces skips the piece.
     */
    private void initPieces(long totalLength) {
        this.store.setTotalLength(totalLength);
        long diff = totalLength / 1l;

        int i;
        long start;
        long end;
        for (start = 0l, i = 0; i < 1; ++i) {
            if (i < 0) {
                end = start + diff - 1l;
            } else {
                end = totalLength - 1l;
            }

            this.store.addPiece(start, end, i);
            start += diff;
        }

    }

    protected void cancel() {
        this.stopAll(true);
    }

    protected void pause() {
        this.stopAll(false);
    }

    /**
     * The bCancel argument picks between discarding the progress (cancel) and keeping it (pause).
     * The save timer is reset in both cases.
     */
    private void stopAll(boolean bCancel) {
        if (this.pieceThreads != null) {
            this.stopped = true;
            for (PieceThread thread : this.pieceThreads) {
                // stop only sets a flag, so each thread ends after its current read returns.
                thread.stop();
            }

            if (this.store != null) {
                DownloadTask.lastSaveTime = 0l;
                if (bCancel) {
                    this.store.deleteRecord();
                    if (this.tempFile != null && this.tempFile.exists()) {
                        this.tempFile.delete();
                    }
                } else {
                    this.store.saveRecord();
                }
            }

            // Cleared so that a later stopAll finds no threads left from this run. startPieces
            // installs a new list.
            this.pieceThreads.clear();
        }

    }

    public boolean isStopped() {
        return this.stopped;
    }

    /**
     * Only pieces with start <= end get a thread. onStart fires before any thread is submitted, and
     * threads are queued last piece first.
     */
    private void startPieces() {
        String path = this.request.savePath;
        this.tempFile = new File(path);
        if (!this.tempFile.exists() && !this.tempFile.getParentFile().exists()) {
            this.tempFile.getParentFile().mkdirs();
        }

        int count = this.store.pieceCount();
        if (count > 0) {
            Vector pieces = new Vector();
            for (int i = 0; i < count; ++i) {
                PieceInfo piece = this.store.getPiece(i);
                long start = piece.start;
                long end = piece.end;
                long size = end - start;
                // start advances as bytes arrive and end is inclusive. A piece at 999..999 still
                // gets a thread for its last byte, and one at 1000..999 is already done and gets
                // none.
                if (size >= 0l) {
                    PieceThread thread = new PieceThread(this.request.url, piece, this.tempFile, true);
                    thread.setListener(this);
                    pieces.add(thread);
                } else {
                    Logger.info("ActivitPiece size : " + size + ",start:" + start + ",end:" + end);
                }
            }

            if (this.request != null && this.request.listener != null) {
                this.request.listener.onStart(this.request);
            }

            for (int i = pieces.size() - 1; i >= 0; --i) {
                PieceThread pt = (PieceThread) pieces.get(i);
                DownloadExecutor.runInPool(pt);
            }

            // Kept so that stopAll can reach the running threads.
            this.pieceThreads = pieces;
        }
    }

    protected void notifyError(Exception e, int code) {
        if (this.request != null && this.request.listener != null) {
            this.request.listener.onError(e, code, this.request);
        }

    }

    private void notifyFinished() {
        if (this.request != null && this.request.listener != null) {
            this.request.listener.onFinish(this.request);
        }

    }

    private void notifyProgress(long downloaded, long total, long nBytesRead) {
        if (this.request != null && this.request.listener != null) {
            this.request.listener.onProgress(this.request, downloaded, total, nBytesRead);
        }

    }

    @Override
    public synchronized void onBytesRead(long nBytesRead, int pieceIndex) {
        try {
            if (!this.stopped) {
                DownloadQueue.DownloadListener downloadListener = this.request.listener;
                if (this.store != null) {
                    // The store advances the same PieceInfo object that the PieceThread holds.
                    // This keeps the thread's resume offset and completion test in step with the
                    // bytes already written.
                    this.store.addProgress(nBytesRead, pieceIndex);
                    this.downloaded = this.store.getDownloadedLength();
                    // Saves happen only after at least 1000 ms have passed since the last timer
                    // mark. With reports at 0, 400 and 1100 ms, the first only marks the time, and
                    // the record is written at 1100.
                    if (DownloadTask.lastSaveTime == 0l) {
                        DownloadTask.lastSaveTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - DownloadTask.lastSaveTime >= 1000l) {
                        DownloadTask.lastSaveTime = System.currentTimeMillis();
                        this.store.saveRecord();
                        Logger.info("onThreadDownByte() savePieceRecoard: ");
                    }

                    this.windowBytes += nBytesRead;
                    long speed = 0l;
                    // resetWindow sets windowStart before pieces start, so the else branch runs
                    // only if it is still zero. With 300000 bytes after 1500 ms, the speed is
                    // 200000.
                    if (this.windowStart > 0l) {
                        speed = this.windowBytes * 1000l / (System.currentTimeMillis() - this.windowStart);
                    } else {
                        this.windowStart = System.currentTimeMillis();
                    }

                    if (downloadListener != null) {
                        downloadListener.onProgress(this.request, this.downloaded, this.totalLength, speed);
                    }

                }
            }
        } catch (Exception e) {
            // Errors from the store or the listener are only printed, so the calling piece keeps
            // reading.
            e.printStackTrace();
        }
    }

    /**
     * The finished flag lets only the first failure, or the success that completes the store,
     * count; later reports from other pieces are ignored.
     */
    @Override
    public synchronized void onPieceFinished(boolean bSuccess, Exception e, int errorCode, PieceInfo pieceInfo, long contentLength) {
        if (!this.finished) {
            Logger.info("onThreadDownFinish r: " + bSuccess + ", stoped :" + this.stopped + " st:" + pieceInfo.start + ",ed:" + pieceInfo.end);
            if (!this.stopped) {
                // A failure saves the progress, stops every piece and reports the error with the
                // piece's last response code. When the network is up, the queue moves on to its
                // next request. Otherwise this task stays current and stopped, so a later
                // startNext resumes it.
                if (!bSuccess) {
                    this.finished = true;
                    this.store.saveRecord();
                    this.pause();
                    this.notifyError(e, errorCode);
                    if (this.shouldContinue() && this.listener != null) {
                        this.listener.onTaskFinished();
                    }
                } else {
                    // A piece succeeds only once it reached its end, so an incomplete store means
                    // other pieces still run; the last of them finishes the task.
                    if (!this.store.isComplete()) {
                        return;
                    }

                    Logger.info("onThreadDownFinish success,len:" + this.store.getTotalLength() + ",rc:" + this.store.getDownloadedLength() + ", r: " + this.store.isComplete());
                    this.finished = true;
                    // The file is complete, so the record is removed and a restart will not treat
                    // the file as partial.
                    this.store.deleteRecord();
                    this.notifyFinished();
                    if (this.listener != null) {
                        this.listener.onTaskFinished();
                    }
                }
            }

        }
    }

    /**
     * True when no callback is set, so a failure then always counts as one to move past.
     */
    public boolean shouldContinue() {
        return this.listener != null ? this.listener.isNetworkAvailable() : true;
    }

    /**
     * Implemented by DownloadQueue: it is told when the task ends and asked about the network
     * after a failure.
     */
    protected static interface TaskCallback {
        void onTaskFinished();

        boolean isNetworkAvailable();
    }


}
