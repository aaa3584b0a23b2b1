/*
 * Wraps the task in a runnable that re-posts itself through one Handler, so each run schedules the
 * next until running is cleared.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the main thread while running is set.
 */
public class BlinkTimer {
    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that constructs the
     * timer.
     */
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable blinkRunnable;

    public BlinkTimer(final Runnable task) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
