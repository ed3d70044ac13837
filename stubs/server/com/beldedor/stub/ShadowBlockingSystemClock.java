package com.beldedor.stub;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in for the system's SystemClock.sleep under Robolectric: a worker thread that sleeps is
 * blocked for the real time asked, as on a device, instead of returning at once on the paused
 * clock. The main thread keeps Robolectric's own sleep, which moves the paused clock on.
 */
@Implements(SystemClock.class)
public class ShadowBlockingSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        // Like the platform's: an interrupt does not end the sleep, it is only set again after it.
        long end = System.nanoTime() + millis * 1000000L;
        boolean interrupted = false;
        long left;
        while ((left = end - System.nanoTime()) > 0) {
            try {
                Thread.sleep(left / 1000000L, (int) (left % 1000000L));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
