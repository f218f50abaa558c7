package com.garvevo.chtrasschilat;

import android.os.Handler;

/**
 * Runs an action every intervalMillis while running is set. The caller posts runnable first and
 * sets running; clearing running, or removing the callbacks, stops it.
 */
public class BlinkRunnable {
    boolean running;
    final Handler handler = new Handler();
    final Runnable runnable;
    long intervalMillis = 500;

    BlinkRunnable(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
