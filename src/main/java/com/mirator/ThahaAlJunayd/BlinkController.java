package com.mirator.ThahaAlJunayd;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls a toggle on the main thread at a fixed interval, e.g. to blink the
 * current time while playback is paused.
 */
public class BlinkController {

    // Delay before the first toggle and between the following ones.
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable toggle;

    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public final void run() {
            if (!running) {
                return;
            }

            if (toggle != null) {
                toggle.run();
            }

            // The toggle may have stopped the blinking.
            if (running) {
                handler.postDelayed(tick, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    /** Starts blinking after the first interval; does nothing when already blinking. */
    public void requestStart() {
        if (running) {
            return;
        }

        running = true;
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    /** Stops blinking and drops a pending toggle. */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
