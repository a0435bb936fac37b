/*
 * Turns gestures on an ImageViewTouch into clicks, animated zooms and pans by calling the view's
 * own methods.
 */
package com.mivorio.dev86290.app245500;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Taps and drags on an ImageViewTouch: a single tap clicks the view, a double tap steps to the
 * next zoom level around the tap, a drag pans a zoomed image.
 */
final class GestureListener extends GestureDetector.SimpleOnGestureListener {
	final ImageViewTouch view;

	GestureListener(ImageViewTouch view) {
		this.view = view;
	}

	@Override
	public final boolean onSingleTapConfirmed(MotionEvent e) {
		return this.view.performClick();
	}

	@Override
	public final boolean onDoubleTap(MotionEvent e) {
		// nextDoubleTapScale picks the target from the current scale and the view's max zoom. The
		// zoom then animates over 200 ms around the tap point.
		float scale = this.view.nextDoubleTapScale(this.view.getScale(), this.view.getMaxZoom());
		this.view.zoomTo(scale, e.getX(), e.getY(), 200);
		return true;
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Drags with more than one finger, and drags on an unzoomed image (scale 1 or less),
		// return false and are not consumed.
		if (e2.getPointerCount() > 1 || this.view.getScale() <= 1.0f) {
			return false;
		}
		this.view.dragging = true;
		// The scroll distances run opposite to the finger's movement, so they are negated to move
		// the image with the finger.
		this.view.panBy(-distanceX, -distanceY);
		return true;
	}
}
