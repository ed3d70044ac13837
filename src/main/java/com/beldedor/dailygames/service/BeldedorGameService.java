/*
 * Keeps a long-lived background service that retries pending downloads whenever a connectivity
 * broadcast arrives, and that restores the download record cache on its own worker thread when it
 * is created. onCreate registers the receiver, starts the worker HandlerThread and sets up the
 * download folders. Only if the record cache is empty does it post one task, which loads records
 * from file, clears dead entries and resumes downloads, in that order. onDestroy unregisters the
 * receiver and quits the worker looper.
 */
package com.beldedor.dailygames.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.beldedor.dailygames.app.AppContext;
import com.beldedor.apkcache.ApkRecordCache;
import com.beldedor.apkcache.DownloadManager;
import com.beldedor.download.storage.DownloadPaths;
import com.common.log.Logger;

public class BeldedorGameService extends Service {

    /**
     * Every connectivity change, whether a connect or a disconnect, triggers a retry; the action
     * check ignores any other intent delivered here.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                DownloadManager.getInstance().retryPendingTasks(getApplicationContext());
            }
        }
    };

    HandlerThread workerThread;

    Handler workerHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        // A failed registration is printed and swallowed, so the worker thread and folder setup
        // below still run.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // init worker thread
        workerThread = new HandlerThread("BeldedorGameService");
        workerThread.setDaemon(true);
        workerThread.setPriority(Thread.MAX_PRIORITY);
        // start() must come before getLooper(), which waits until the thread has prepared its
        // looper; the Handler is bound to that looper.
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        // init folder
        DownloadPaths.init(AppContext.getInstance());

        // When records are already in memory, the whole load, clean and resume sequence is
        // skipped.
        if(ApkRecordCache.getInstance().isEmpty()) {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    ApkRecordCache.getInstance().loadFromFile();
                    ApkRecordCache.getInstance().clearDeadApks();
                    ApkRecordCache.getInstance().resumeDownloads();
                }
            });
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY has the system recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only by start requests.
        return null;
    }

    @Override
    public void onDestroy() {

        Logger.debug("===> onDestroy ");
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // registration failed in onCreate, so the exception is caught here.
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // quit() drops messages still queued, so a cache task that has not started yet is
        // discarded.
        workerThread.quit();
    }
}
