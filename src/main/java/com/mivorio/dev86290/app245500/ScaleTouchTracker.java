/*
 * Feeds touch events to a ScaleGestureDetector, which calls back into this object; each scale step
 * goes to the inherited callback with its factor and focus point.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch tracking through the platform's ScaleGestureDetector (FROYO and later).
 */
final class ScaleTouchTracker extends TouchTracker implements ScaleGestureDetector.OnScaleGestureListener {
	private final ScaleGestureDetector detector;

	ScaleTouchTracker(Context context) {
		this.detector = new ScaleGestureDetector(context, this);
	}

	@Override
	final boolean onTouchEvent(MotionEvent event) {
		return this.detector.onTouchEvent(event);
	}

	@Override
	final boolean isInProgress() {
		return this.detector.isInProgress();
	}

	@Override
	public final boolean onScale(ScaleGestureDetector detector) {
		// Without a callback the step is refused, so the detector keeps accumulating the scale
		// from the last accepted event.
		return this.callback != null && this.callback.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
	}

	@Override
	public final boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning false without a callback makes the detector ignore the gesture.
		return this.callback != null;
	}

	@Override
	public final void onScaleEnd(ScaleGestureDetector detector) {
	}
}
