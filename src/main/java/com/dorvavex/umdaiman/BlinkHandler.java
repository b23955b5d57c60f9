/*
 * Repeats a blink action on the Handler of the thread that built this object. The wrapping
 * runnable runs the action and, while running is true, posts itself again after interval ms, so
 * clearing running ends the loop after the current run.
 */
package com.dorvavex.umdaiman;

import android.os.Handler;

/**
 * Runs a runnable every interval while running is set. The owner posts runnable to start and
 * removes it to stop.
 */
final class BlinkHandler {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    BlinkHandler(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
