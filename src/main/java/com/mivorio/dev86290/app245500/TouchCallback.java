/*
 * Handles pinches for ImageViewTouch. Each report multiplies the view's lastScale, clamps the
 * result, zooms about the focus point and stores the new scale for the next report.
 */
package com.mivorio.dev86290.app245500;

/**
 * Applies a pinch reported by the view's TouchTracker. The scale may go a little past the zoom
 * limits while pinching; ImageViewTouch animates it back when the fingers lift.
 */
final class TouchCallback {
	final ImageViewTouch view;

	TouchCallback(ImageViewTouch view) {
		this.view = view;
	}

	/**
	 * scaleFactor is the change since the previous report, focusX/Y the point between the
	 * fingers.
	 */
	final boolean onScale(float scaleFactor, float focusX, float focusY) {
		float scale = this.view.lastScale * scaleFactor;
		// The bounds are 0.75 and 1.25 times the max zoom. With a max zoom of 4, a lastScale of 3
		// times a factor of 2 gives 6, which is clamped to 5.
		scale = Math.min(this.view.getMaxZoom() * 1.25f, Math.max(scale, 0.75f));
		this.view.zoomTo(scale, focusX, focusY);
		this.view.lastScale = scale;
		// After a pinch the double-tap cycle zooms in again first.
		this.view.direction = 1;
		this.view.invalidate();
		return true;
	}
}
