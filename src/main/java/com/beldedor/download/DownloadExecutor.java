/*
 * Runs download work on one shared pool of three threads, so at most three such jobs run at once.
 */
package com.beldedor.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadExecutor {
    static ExecutorService executor = Executors.newFixedThreadPool(3);

    public static void runInPool(Runnable runnable) {
        executor.execute(runnable);
    }

}
