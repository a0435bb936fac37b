/*
 * Adds pinch and double-tap zoom to an image view. initialize picks a touch tracker by API level
 * and sets up a GestureDetector. onTouchEvent feeds each event to the tracker, and to the detector
 * only while no pinch is running. Double taps step the zoom up by a third of the maximum, then
 * jump back to 1x. When a finger lifts, a scale outside 1x to the maximum is animated back into
 * that range.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ImageViewTouch extends ImageViewTouchBase {

	protected GestureDetector gestureDetector;
	protected TouchCallback touchListener;
	protected boolean dragging;
	protected int touchSlop;

	protected GestureListener gestureListener;
    TouchTracker scaleTracker;

	protected float lastScale;
	protected float zoomStep;
	protected int direction;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final void initialize() {
        super.initialize();
		this.touchSlop = ViewConfiguration.getTouchSlop();
		this.gestureListener = new GestureListener(this);
		this.touchListener = new TouchCallback(this);

		Context context = getContext();

        // Initialize touch tracker for this API level
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            // API levels below FROYO use BasicTouchTracker, and later ones use ScaleTouchTracker.
            scaleTracker = new BasicTouchTracker(context);
        } else {
            scaleTracker = new ScaleTouchTracker(context);
        }
        // Either tracker reports through the same TouchCallback created above.
        scaleTracker.callback = touchListener;

        // Initialize gesture detector
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            this.gestureDetector = new GestureDetector(getContext(), gestureListener);
        } else {
            // The last argument asks the detector to ignore multitouch, which leaves multi-finger
            // gestures to the scale tracker.
            this.gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);
        }


        // Zoom starts at 1x, and the first double tap zooms in.
        this.lastScale = 1.0f;
		this.direction = 1;
	}

	@Override
	protected final void onZoomChanged(float scale) {
		super.onZoomChanged(scale);
        // lastScale is only updated while no pinch is under way, so it holds a settled scale.
        if (!scaleTracker.isInProgress()) {
            this.lastScale = scale;
        }
	}

	@Override
	public final void onImageSet(DisplayedBitmap drawable, boolean firstSet) {
		super.onImageSet(drawable, firstSet);
        // With a maximum zoom of 3, each double tap step is 1.
        zoomStep = this.getMaxZoom() / 3.0f;
	}

	/**
	 * With maxZoom 3 and zoomStep 1: at scale 1, 1+2 is at most 3, so the result is 2. At 2, 2+2
	 * exceeds 3, so the result is 3 and direction flips. The next tap returns 1, giving the cycle
	 * 1, 2, 3, 1.
	 */
	protected final float nextDoubleTapScale(float scale, float maxZoom) {
		if (direction == 1) {

			if ((scale + 2.0f * zoomStep) <= maxZoom) {
				scale = scale + this.zoomStep;
			} else {
				direction = -1;
				scale = maxZoom;
			}

		} else {

			direction = 1;
			scale = 1.0f;
		}

		return scale;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		this.scaleTracker.onTouchEvent(event);

        // Skipping the detector mid-pinch keeps pinch motion from being read as taps or scrolls.
        if (!scaleTracker.isInProgress()) {
            this.gestureDetector.onTouchEvent(event);
        }

		// Masking removes the pointer index, so the POINTER_DOWN and POINTER_UP cases match any
		// finger.
		switch (event.getAction()&MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
            // A new finger going down starts a fresh drag
            dragging = false;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:

            // Zoomed out below 1x: animate back to 1x
            if (getScale() < 1f) {
                zoomTo(1f, 50);
            }

			// Zoomed in past the maximum: animate back to the maximum
			if ( getScale() > this.getMaxZoom()) {
				zoomTo(this.getMaxZoom(), 500);
			}
			break;
		}
		// Every event is consumed, whichever case applied.
		return true;
	}
}
