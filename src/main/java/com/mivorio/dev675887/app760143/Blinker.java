/*
 * Repeats a caller's Runnable on the main looper. The wrapper in task runs it, then posts itself
 * again after interval milliseconds (500 by default) for as long as running is true.
 */
package com.mivorio.dev675887.app760143;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every interval while running. The owner posts task and sets
 * running to start, and removes task and clears running to stop.
 */
public class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;
    long interval = 500L;
    boolean running;

    public Blinker(final Runnable runnable) {
        this.task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Checked after the run, so clearing running lets the current run finish but stops
                // the next post.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
