package com.mivorio.dev842139.app960923;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every half second on the main thread until reset, e.g. to blink a label.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    /**
     * Starts blinking; does nothing when already running.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    /**
     * Stops blinking.
     */
    public void reset() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
