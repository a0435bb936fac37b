/*
 * Base class for pinch detectors. The callback is assigned from outside, and subclasses report
 * each scale step they detect to it.
 */
package com.mivorio.dev86290.app245500;

import android.view.MotionEvent;

/**
 * Follows two-finger pinches in the touch events it is given and reports them to its callback.
 */
abstract class TouchTracker {
	TouchCallback callback;

	abstract boolean onTouchEvent(MotionEvent event);

	/**
	 * True while a pinch is going on.
	 */
	abstract boolean isInProgress();
}
