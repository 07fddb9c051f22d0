/*
 * Runs a task on the main looper every PERIOD_MILLIS while started. start posts the self-reposting
 * tick once, ignoring repeat calls, and stop clears running and removes whichever tick is pending.
 */
package com.dornevel;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop, to make a view blink.
 */
public class Blinker {
  private static final long PERIOD_MILLIS = 500;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  public Blinker(final Runnable task) {
    tick = new Runnable() {
      @Override
      public void run() {
        task.run();
        // Reposting itself keeps the cycle going until stop removes the pending callback.
        handler.postDelayed(this, PERIOD_MILLIS);
      }
    };
  }

  public void start() {
    if (running) return;
    running = true;
    handler.postDelayed(tick, PERIOD_MILLIS);
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
