/*
 * Handles touches for TouchImageView. The drag state (lastTouch, startTouch, touchMode) lives on
 * the view. Each move shifts the view's matrix by a clamped delta, and the matrix is pushed back
 * to the view after every event.
 */
package com.mivorio.dev86290.app245500;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hands every touch to the scale detector and drags the zoomed image within the bounds
 * (minX, minY) that onMeasure and the ScaleListener work out. A touch that barely moves is a click.
 */
final class TouchListener implements View.OnTouchListener 
{
	private static final int CLICK = 3;
	final TouchImageView view;

	TouchListener(TouchImageView view) 
	{
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// The detector sees every event first, including those of a drag, so a pinch can begin at
		// any point.
		view.scaleDetector.onTouchEvent(event);
		view.matrix.getValues(view.matrixValues);
		float x = view.matrixValues[Matrix.MTRANS_X];
		float y = view.matrixValues[Matrix.MTRANS_Y];
		float currentX = event.getX();
		float currentY = event.getY();
		
		switch (event.getActionMasked()) 
		{
			case MotionEvent.ACTION_DOWN:
				view.lastTouch.set(currentX, currentY);
				view.startTouch.set(currentX, currentY);
				// Mode 1 means dragging, and moves translate the image only while it is set.
				view.touchMode = 1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (view.touchMode == 1) 
				{
					float deltaX = limit(x, currentX - view.lastTouch.x, view.minX);
					float deltaY = limit(y, currentY - view.lastTouch.y, view.minY);
					view.matrix.postTranslate(deltaX, deltaY);
					view.lastTouch.set(currentX, currentY);
				}
				break;
			case MotionEvent.ACTION_UP:
				view.touchMode = 0;
				// A click needs both axes to stay under 3 pixels from where the press began.
				if (Math.abs(currentX - view.startTouch.x) < CLICK && Math.abs(currentY - view.startTouch.y) < CLICK)
					view.performClick();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one finger of a pinch ends the drag, and moves are then ignored until a
				// new press.
				view.touchMode = 0;
				break;
		}
		view.setImageMatrix(view.matrix);
		view.invalidate();
		return true;
	}

	/**
	 * The part of delta that keeps the translation between -overflow and 0; nothing moves along
	 * an axis where the image fits in the view.
	 */
	private static float limit(float translation, float delta, float overflow) 
	{
		if (overflow <= 0)
			return 0;
		else if (translation + delta > 0)
			return -translation;
		else if (translation + delta < -overflow)
			return -overflow - translation;
		return delta;
	}
}
