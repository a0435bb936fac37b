/*
 * Writes straight into TouchImageView's fields: each scale step clamps the zoom, scales the matrix
 * about the pinch focus, recomputes minX and minY, shifts the image back into bounds and applies
 * the matrix.
 */
package com.mivorio.dev86290.app245500;

import android.graphics.Matrix;
import android.view.ScaleGestureDetector;

/**
 * Pinch zoom for TouchImageView: the zoom stays between minZoom and maxZoom (minZoom wins when
 * maxZoom is set below it), and the image is put back within the view's bounds after each step.
 */
final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener 
{
	final TouchImageView view;

	ScaleListener(TouchImageView view) 
	{
		this.view = view;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) 
	{
		// Sets touchMode to 2 as a pinch begins; returning true accepts the gesture.
		view.touchMode = 2;
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) 
	{
		float oldZoom = view.zoom;
		float newZoom = Math.max(view.minZoom, Math.min(oldZoom * detector.getScaleFactor(), view.maxZoom));
		// The step actually applied: from zoom 2 with scale factor 1.5 and maxZoom 3, newZoom is 3
		// and factor 1.5; once at 3, further growth gives factor 1 and no scaling.
		float factor = newZoom / oldZoom;
		view.zoom = newZoom;
		view.matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
		
		// The same bounds onMeasure works out, for the new zoom.
		view.minX = ((view.viewWidth * view.zoom) - view.viewWidth) - (2 * view.offsetX * view.zoom);
		view.minY = ((view.viewHeight * view.zoom) - view.viewHeight) - (2 * view.offsetY * view.zoom);
		
		view.matrix.getValues(view.matrixValues);
		float x = view.matrixValues[Matrix.MTRANS_X];
		float y = view.matrixValues[Matrix.MTRANS_Y];
		view.matrix.postTranslate(correction(x, view.minX, view.viewWidth, view.contentWidth * view.zoom),
				correction(y, view.minY, view.viewHeight, view.contentHeight * view.zoom));
		view.setImageMatrix(view.matrix);
		return true;
	}

	/**
	 * Content smaller than the view is centred; larger content keeps its translation between
	 * -overflow and 0, so no gap shows at either edge.
	 */
	private static float correction(float translation, float overflow, float viewSize, float contentSize) 
	{
		// Example: view 100, content 60, translation 10 and no overflow returns 10, moving the
		// image to 20, the centre; overflow 50 with translation -70 returns 20, moving it to -50.
		if (overflow <= 0)
			return (viewSize - contentSize) / 2 - translation;
		else if (translation > 0)
			return -translation;
		else if (translation < -overflow)
			return -overflow - translation;
		return 0;
	}
}
