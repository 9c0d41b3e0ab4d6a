/*
 * Repeating main-thread timer. The inner runnable runs the tick and reposts itself every 500 ms,
 * start posts it once under the running guard, and stop removes any posted run. The first tick
 * comes 500 ms after start.
 */
package com.mivorio.dev137436.app218347;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main looper every 500 ms between start() and stop(), e.g. to blink the
 * time while paused. Both calls may be repeated.
 */
public class BlinkHelper {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;
    private boolean running;

    public BlinkHelper(final Runnable tick) {
        repeat = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, 500);
            }
        };
    }

    public void start() {
        // The flag keeps a second start from posting a second chain that would tick twice as
        // often.
        if (!running) {
            running = true;
            handler.postDelayed(repeat, 500);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeat);
    }
}
