package com.soltevo.jalil_palermo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second from start() until stop(). Starting it
 * again while it runs changes nothing.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
