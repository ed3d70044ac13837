package com.beldedor.dailygames.ext;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every method runs the task on a shared pool of daemon worker threads, never on the main
 * thread; callers post their UI work to the main looper themselves.
 */
public class BackgroundExecutor {

    private static final ScheduledExecutorService EXECUTOR = new ScheduledThreadPoolExecutor(
            Math.max(2, Runtime.getRuntime().availableProcessors()), new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "background-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }

    /**
     * Runs the task on a worker after delayMillis.
     */
    public static void execute(Runnable task, long delayMillis) {
        EXECUTOR.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Same as {@link #execute(Runnable, long)}.
     */
    public static void executeDelayed(Runnable task, long delayMillis) {
        execute(task, delayMillis);
    }

    /**
     * Same as {@link #execute(Runnable, long)}.
     */
    public static void postDelayed(Runnable task, long delayMillis) {
        execute(task, delayMillis);
    }

    /**
     * Same as {@link #execute(Runnable, long)}.
     */
    public static void schedule(Runnable task, long delayMillis) {
        execute(task, delayMillis);
    }
}
