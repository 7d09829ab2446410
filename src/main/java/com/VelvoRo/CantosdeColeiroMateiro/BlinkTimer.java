/*
 * Repeats a caller's Runnable on the main thread: start posts a self-reposting Runnable after one
 * interval, each run calls the tick and then posts itself again, and stop removes the pending
 * post.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every 500 ms between start and stop, e.g. to blink the time
 * label.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    /**
     * Bound to the main looper, so ticks run there whichever thread builds the timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * A timer already running keeps its one schedule.
     */
    public void start() {
        // Guards against a second post, which would start a second chain and double the tick rate.
        if (!running) {
            running = true;
            handler.postDelayed(repeat, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeat);
    }
}
