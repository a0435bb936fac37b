/*
 * Runs posted on the view itself. Each run sets the scale by linear interpolation from fromScale
 * to toScale and posts itself again until the time is up.
 */
package com.mivorio.dev86290.app245500;

import android.os.SystemClock;

/**
 * Steps an animated zoom about every 16 ms until durationMs has passed, then lands on the target
 * scale.
 */
final class ZoomRunnable implements Runnable {
	final ImageViewTouchBase view;
	final float fromScale;
	final float toScale;
	final float centerX;
	final float centerY;
	final int durationMs;
	private long startTime = -1;

	ZoomRunnable(ImageViewTouchBase view, float fromScale, float toScale, float centerX, float centerY, int durationMs) {
		this.view = view;
		this.fromScale = fromScale;
		this.toScale = toScale;
		this.centerX = centerX;
		this.centerY = centerY;
		this.durationMs = durationMs;
	}

	@Override
	public final void run() {
		long now = SystemClock.uptimeMillis();
		// The clock starts on the first run, not at construction, so time spent waiting for the
		// first post does not count.
		if (this.startTime < 0) {
			this.startTime = now;
		}
		// Capping elapsed at durationMs makes the last step land exactly on toScale. For example,
		// zooming from 1 to 3 over 300 ms gives 2 at 150 ms and 3 at 400 ms.
		float elapsed = Math.min(this.durationMs, now - this.startTime);
		float scale = this.fromScale + (this.toScale - this.fromScale) * (elapsed / this.durationMs);
		this.view.zoomTo(scale, this.centerX, this.centerY);
		if (elapsed < this.durationMs) {
			this.view.postDelayed(this, 16);
		}
	}
}
