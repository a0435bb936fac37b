/*
 * Bundles a Handler, the toggler and a TickerTask built around this ticker, with a fixed 500 ms
 * delay; new Handler() binds to the creating thread's Looper.
 */
package com.mivorio.dev86290.app245500;

import android.os.Handler;

/**
 * Runs a toggler every delay milliseconds while running, e.g. to blink the elapsed time while
 * paused. The owner posts task and sets running; removing task's callbacks and clearing running
 * stops it.
 */
final class ProgressTicker {
    final Handler handler = new Handler();
    final Runnable toggler;
    final Runnable task;
    final long delay = 500L;
    boolean running;

    ProgressTicker(Runnable toggler) {
        this.toggler = toggler;
        this.task = new TickerTask(this);
    }
}
