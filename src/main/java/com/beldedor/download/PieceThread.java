/*
 * Downloads one piece over HTTP into the shared save file at the piece's own offsets, running as a
 * Runnable on DownloadExecutor's pool. Each attempt asks for the bytes from piece.start to
 * piece.end, writes them at that position and reports each chunk to its PieceListener. In
 * DownloadTask that listener advances piece.start through PieceStore, so the next attempt resumes
 * where the last one ended. Attempts that read no data are retried one second apart, up to three
 * in a row, and stop() ends the loop between reads. When the loop ends, onPieceFinished gets the
 * outcome, the last exception and the last response code.
 */
package com.beldedor.download;

import com.common.log.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class PieceThread implements Runnable {
    /**
     * Numbers instances for the log message written when a piece is stopped.
     */
    private static long pieceCounter = 0L;
    private long pieceId = 0L;
    private String url = null;
    private File file = null;
    private PieceInfo piece;
    private boolean completed;
    /**
     * Volatile because stop() is called from another thread than the one in run.
     */
    private volatile boolean stopRequested;
    private boolean useRange = true;
    private PieceThread.PieceListener listener;
    String fileName = null;

    public PieceThread(String url, PieceInfo piece, File file, boolean useRange) {
        this.url = url;
        this.file = file;
        this.useRange = useRange;
        this.piece = piece;
        this.pieceId = ++pieceCounter;
        // fileName is the text after the last slash, and stays null when the only slash is at
        // position 0 or there is none.
        int index = url.lastIndexOf("/");
        if (index > 0) {
            this.fileName = url.substring(index + 1);
        }

    }

    void setListener(PieceThread.PieceListener listener) {
        this.listener = listener;
    }

    void stop() {
        Logger.info("DownTread stoped at pieceindex:" + this.piece.index + ", id " + this.pieceId);
        this.stopRequested = true;
    }

    @Override
    public void run() {
        this.download();
    }

    private void download() {
        this.completed = false;
        long contentLength = 0L;
        int tryCount = 0;
        int responseCode = -1;
        Exception err = null;

        // tryCount is reset whenever data arrives, so only three attempts in a row without any
        // data end the loop.
        while (!this.completed && !this.stopRequested && tryCount < 3) {
            tryCount++;
            // Read again on each attempt because the listener has advanced it by every byte
            // written so far.
            long start = this.piece.start;

            Logger.info("Start:" + start + "----" + this.piece.end + ",retry: " + tryCount);
            HttpURLConnection connection = null;

            try {
                // Spaces are escaped before the URL is built. The result is stored back, so later
                // attempts reuse it.
                this.url = this.url.replaceAll(" ", "%20");
                connection = (HttpURLConnection) (new URL(this.url)).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                connection.setRequestProperty("Accept", "*/*");
                if (this.useRange) {
                    // The range ends at piece.end, so the server sends only this piece.
                    connection.setRequestProperty("Range", "bytes=" + start + "-" + this.piece.end);
                }

                connection.setRequestProperty("Accept-Encoding", "identity");
                // The reported length is passed on to onPieceFinished. It is -1 when the server
                // sends none.
                contentLength = connection.getContentLength();
                if (contentLength < 0L) {
                    connection.connect();
                }

                responseCode = connection.getResponseCode();
                // 分段请求只接受206，否则也接受200；其他响应码等待后重试
                if (responseCode == 206 || (responseCode == 200 && !this.useRange)) {
                    InputStream is = connection.getInputStream();
                    // Mode "rwd" writes the file content through to storage on each write.
                    RandomAccessFile ranAccFile = new RandomAccessFile(this.file, "rwd");
                    // Each piece writes into its own region of the shared file, so pieces do not
                    // overwrite each other.
                    ranAccFile.seek(start);
                    byte[] buf = new byte[4096];

                    try {
                        while (!this.stopRequested) {
                            int bytes = is.read(buf, 0, buf.length);
                            // read returns -1 at the end of the stream, which ends this attempt.
                            if (bytes <= 0) {
                                break;
                            }

                            ranAccFile.write(buf, 0, bytes);
                            this.notifyBytesRead(bytes);
                            // 读到数据后重置重试次数
                            if (tryCount > 0) {
                                tryCount = 0;
                            }
                        }

                        // A stream that ends without a stop request counts as complete once the
                        // piece has reached its end; a shorter one is tried again from there.
                        if (!this.stopRequested && this.piece.start > this.piece.end) {
                            // A piece 0..999 becomes complete after 1000 bytes, when start has
                            // reached 1000.
                            this.completed = true;
                        }
                    } catch (Exception e) {
                        // The error is kept for the final report, and the loop makes another
                        // attempt from the current start.
                        err = e;
                        Logger.error("downThread 异常:" + err);
                    } finally {
                        try {
                            is.close();
                        } catch (Exception e) {
                        }

                        try {
                            ranAccFile.close();
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
                // Connection failures such as timeouts are kept the same way and also lead to a
                // retry.
                err = e;
            } finally {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // A stop leaves completed false. DownloadTask ignores the resulting failure report
            // because it has already marked itself stopped.
            if (this.stopRequested) {
                break;
            }

            // Waits one second before the next attempt after a failed or short one.
            if (!this.completed) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
            }
        }

        this.notifyFinished(err, responseCode, contentLength);
    }

    private void notifyBytesRead(int bytes) {
        if (this.listener != null) {
            this.listener.onBytesRead(bytes, this.piece.index);
        }

    }

    private void notifyFinished(Exception e, int errorCode, long contentLength) {
        if (this.listener != null) {
            this.listener.onPieceFinished(this.completed, e, errorCode, this.piece, contentLength);
        }

    }

    /**
     * Implemented by DownloadTask. Both methods are called on the piece's pool thread.
     */
    protected interface PieceListener {
        void onBytesRead(long bytes, int pieceIndex);

        void onPieceFinished(boolean success, Exception e, int errorCode, PieceInfo piece, long contentLength);
    }
}
