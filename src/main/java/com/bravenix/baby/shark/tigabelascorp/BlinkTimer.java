package com.bravenix.baby.shark.tigabelascorp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start() and stop(), for example to
 * blink the elapsed time while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * (Re)starts the ticks; the first one comes after one interval.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
