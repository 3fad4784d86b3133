/*
 * Runs work on the Looper it is built with, in two ways. A periodic task posts itself again each
 * time it runs. A retryable task is wrapped in a Runnable that catches its exception and posts a
 * new try with double the previous delay, until the try count reaches the limit. All tries and
 * repeats run on that one Looper thread, one after another.
 */
package net.nortavan.logpush;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/** The worker's Handler, with periodic tasks and tasks that are tried again when they fail. */
final class RichHandler extends Handler {
    /** A task that fails by throwing. */
    interface RetryableTask {
        void run() throws Exception;
    }

    private static final String TAG = RichHandler.class.getSimpleName();
    /** A failed try waits 1 s, then 2 s, 4 s and 8 s; the fifth failure drops the task. */
    private static final int MAX_TRIES = 5;
    private static final long FIRST_RETRY_DELAY = TimeUnit.SECONDS.toMillis(1);

    RichHandler(Looper looper) {
        super(looper);
    }

    void postPeriodically(final Runnable task, final long interval, long initialDelay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-posting before task.run queues the next run interval ms after this run
                // starts, not after it ends.
                postDelayed(this, interval);
                task.run();
            }
        }, initialDelay);
    }

    void postRetryableTask(RetryableTask task) {
        postRetryableTask(task, 0);
    }

    void postRetryableTask(RetryableTask task, long delay) {
        // Tries are counted from 1, and only the first try uses the caller's delay.
        postTry(task, 1, delay);
    }

    private void postTry(final RetryableTask task, final int tryNumber, long delay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    String name = task.getClass().getSimpleName();
                    if (tryNumber < MAX_TRIES) {
                        // Shifting left doubles the delay per try: tryNumber 1 gives 1000 ms, 2
                        // gives 2000, 3 gives 4000 and 4 gives 8000.
                        long retryDelay = FIRST_RETRY_DELAY << (tryNumber - 1);
                        Logger.lib.i(TAG, name + " failed, retrying in " + retryDelay + " ms", e);
                        postTry(task, tryNumber + 1, retryDelay);
                    } else {
                        Logger.lib.w(TAG, name + " failed " + MAX_TRIES + " times, dropped: " + e);
                    }
                }
            }
        }, delay);
    }
}
