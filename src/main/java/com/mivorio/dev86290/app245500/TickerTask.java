/*
 * Each run calls the ticker's toggler, then schedules itself again on the ticker's handler after
 * the ticker's delay, which forms a repeating loop.
 */
package com.mivorio.dev86290.app245500;

final class TickerTask implements Runnable {
    final ProgressTicker ticker;

    TickerTask(ProgressTicker ticker) {
        this.ticker = ticker;
    }

    @Override
    public final void run() {
        this.ticker.toggler.run();

        // Reposts itself until the owner clears running.
        if (this.ticker.running)
            this.ticker.handler.postDelayed(this, this.ticker.delay);
    }
}
