package com.rennono.LoveBirdSounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running. The caller starts it by
 * posting task with the interval and setting running; stop() ends it.
 */
public class Blinker {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds between two runs.
     */
    public long interval = 500;
    /**
     * Runs the action and, while running, posts itself again after interval.
     */
    public final Runnable task;

    public Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    /**
     * Removes the pending run and clears running.
     */
    public void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
