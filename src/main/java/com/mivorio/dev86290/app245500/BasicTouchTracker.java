/*
 * Turns raw two-finger touch events into scale callbacks. Each callback gets the ratio of the new
 * finger distance to the previous one, plus the midpoint of the two fingers.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Pinch tracking from the first two pointers' distance, for platforms without
 * ScaleGestureDetector. Fingers closer than the touch slop are not tracked.
 */
final class BasicTouchTracker extends TouchTracker {
	/**
	 * Touch slop in pixels. Spans at or below it neither start nor continue a pinch, which also
	 * keeps lastSpan above zero for the division.
	 */
	private final float minSpan;
	private boolean inProgress = false;
	private float lastSpan;

	BasicTouchTracker(Context context) {
		this.minSpan = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	final boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() >= 2) {
				float span = span(event);
				if (span > this.minSpan) {
					this.lastSpan = span;
					this.inProgress = true;
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (this.inProgress && event.getPointerCount() >= 2) {
				float span = span(event);
				if (span > this.minSpan) {
					if (this.callback != null) {
						// The factor is relative to the last reported span, not the starting one:
						// spans 200, 300, 150 give 1.5 then 0.5.
						this.callback.onScale(span / this.lastSpan, (event.getX(0) + event.getX(1)) / 2.0f, (event.getY(0) + event.getY(1)) / 2.0f);
					}
					// lastSpan advances even with no callback set, so a callback attached later
					// still gets a per-step ratio.
					this.lastSpan = span;
				}
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting any pointer ends the pinch, and only a new POINTER_DOWN with a wide enough
			// span starts another.
			this.inProgress = false;
			break;
		}
		// Every event is consumed, whether or not a pinch is in progress.
		return true;
	}

	@Override
	final boolean isInProgress() {
		return this.inProgress;
	}

	/**
	 * Uses pointers 0 and 1 only; callers check that at least two pointers are down.
	 */
	private static float span(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
