/*
 * Shows one bitmap through a combined matrix. baseMatrix fits the bitmap into the view, userMatrix
 * adds zoom and pan, and getDisplayMatrix joins the two for setImageMatrix. Setting an image
 * resets userMatrix and fits the image at once if the view has a size; otherwise onLayout fits it
 * later through the pending flags. Every zoom and pan ends with center, which corrects the
 * translation before the matrix is applied.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that fits its bitmap to the view (base matrix) and zooms and pans it on top of
 * that (user matrix). The image is kept centred while smaller than the view and never leaves a
 * gap at an edge while larger.
 */
public abstract class ImageViewTouchBase extends ImageView {

	protected final Matrix baseMatrix = new Matrix();
	protected final Matrix userMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	/**
	 * Scratch buffer that getScale reuses rather than allocating on each call.
	 */
	private final float[] matrixValues = new float[9];

	protected DisplayedBitmap displayed = null;
	/**
	 * The starting value; applyImage replaces it through onImageSet every time the image is
	 * fitted.
	 */
	protected float maxZoom = 3.0f;

	// An image set before the view has a size is applied on the next layout.
	private boolean pendingImage = false;
	/**
	 * Whether the deferred image is new. onLayout passes it on as firstSet.
	 */
	private boolean pendingFirstSet = false;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		// The MATRIX scale type is what makes setImageMatrix control the drawing.
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * Called whenever the zoom changes, with the new user scale.
	 */
	protected void onZoomChanged(float scale) {
	}

	/**
	 * Called once the image is fitted to the view: firstSet is true for a newly set image, false
	 * when the view is laid out again with the same image.
	 */
	protected void onImageSet(DisplayedBitmap image, boolean firstSet) {
		// maxZoom depends on the view size, so it is recomputed on every fit, relayouts included.
		this.maxZoom = computeMaxZoom(image);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		setImage(bitmap != null ? new DisplayedBitmap(bitmap) : null);
	}

	public final void setImage(DisplayedBitmap image) {
		this.displayed = image;
		super.setImageBitmap(image != null ? image.getBitmap() : null);
		// Resetting drops the previous image's zoom and pan, so a new image starts at user scale
		// 1. A null image clears the view and leaves baseMatrix as it was.
		this.userMatrix.reset();
		if (image == null) {
			return;
		}
		if (getWidth() > 0 && getHeight() > 0) {
			applyImage(true);
		} else {
			this.pendingImage = true;
			this.pendingFirstSet = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A size change refits the current image but keeps userMatrix, so the zoom survives
		// relayout and center then corrects the pan.
		if (this.displayed != null && (changed || this.pendingImage)) {
			boolean firstSet = this.pendingImage && this.pendingFirstSet;
			this.pendingImage = false;
			applyImage(firstSet);
		}
	}

	private void applyImage(boolean firstSet) {
		// baseMatrix must be refitted first, because onImageSet and center both work from the new
		// fit.
		fitToView(this.displayed, this.baseMatrix);
		onImageSet(this.displayed, firstSet);
		center();
		setImageMatrix(getDisplayMatrix());
	}

	/**
	 * Scales the image to fit inside the view and centres it.
	 */
	private void fitToView(DisplayedBitmap image, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		// For example, a 2000x1000 bitmap in a 1000x1000 view gives scale 0.5. It is drawn at
		// 1000x500 and moved by (0, 250) to centre it.
		float scale = Math.min(viewWidth / image.getWidth(), viewHeight / image.getHeight());
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - image.getWidth() * scale) / 2.0f, (viewHeight - image.getHeight() * scale) / 2.0f);
	}

	/**
	 * At least 3, and enough to show the bitmap at its own pixel size.
	 */
	private float computeMaxZoom(DisplayedBitmap image) {
		if (image == null || getWidth() <= 0 || getHeight() <= 0) {
			return 3.0f;
		}
		float fitScale = Math.min(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
		// That 2000x1000 bitmap fits at 0.5, so 1/0.5 = 2 and the maximum stays 3. A 6000-wide
		// bitmap in the same view fits at 1/6 and gets 6.
		return Math.max(3.0f, 1.0f / fitScale);
	}

	protected final Matrix getDisplayMatrix() {
		this.displayMatrix.set(this.baseMatrix);
		this.displayMatrix.postConcat(this.userMatrix);
		return this.displayMatrix;
	}

	public float getMaxZoom() {
		return this.maxZoom;
	}

	public float getScale() {
		this.userMatrix.getValues(this.matrixValues);
		// Reads only the user matrix's x scale, so 1 means fitted. Zoom is applied equally on both
		// axes, so x stands for both.
		return this.matrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Keeps the image centred on an axis where it is smaller than the view, else keeps its edges
	 * at or beyond the view's edges.
	 */
	protected final void center() {
		if (this.displayed == null) {
			return;
		}
		// The bitmap's own bounds are mapped through the full matrix to give its on-screen
		// rectangle.
		RectF rect = new RectF(0, 0, this.displayed.getWidth(), this.displayed.getHeight());
		getDisplayMatrix().mapRect(rect);
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float dx = 0;
		float dy = 0;

		if (rect.width() < viewWidth) {
			// For example, an image 500 wide at left 100 in a 1000-wide view gives dx = 250 - 100
			// = 150, which centres it.
			dx = (viewWidth - rect.width()) / 2.0f - rect.left;
		} else if (rect.left > 0) {
			// An image wider than the view that sits to the right leaves a gap at the left edge,
			// so it is pulled back to 0.
			dx = -rect.left;
		} else if (rect.right < viewWidth) {
			dx = viewWidth - rect.right;
		}

		if (rect.height() < viewHeight) {
			dy = (viewHeight - rect.height()) / 2.0f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < viewHeight) {
			dy = viewHeight - rect.bottom;
		}
		this.userMatrix.postTranslate(dx, dy);
	}

	/**
	 * Zooms at once to the given scale around the given point.
	 */
	protected void zoomTo(float scale, float centerX, float centerY) {
		// delta is relative to the current scale: going to 2 from 1.5 posts a scale of about
		// 1.333.
		float delta = scale / getScale();
		this.userMatrix.postScale(delta, delta, centerX, centerY);
		center();
		setImageMatrix(getDisplayMatrix());
		onZoomChanged(getScale());
	}

	/**
	 * Zooms to the given scale around the view's centre over durationMs.
	 */
	public void zoomTo(float scale, int durationMs) {
		zoomTo(scale, getWidth() / 2.0f, getHeight() / 2.0f, durationMs);
	}

	/**
	 * Zooms to the given scale around the given point over durationMs.
	 */
	public void zoomTo(float scale, float centerX, float centerY, int durationMs) {
		if (durationMs <= 0) {
			zoomTo(scale, centerX, centerY);
		} else {
			// The start scale is taken now, so the animation begins from the current zoom.
			post(new ZoomRunnable(this, getScale(), scale, centerX, centerY, durationMs));
		}
	}

	/**
	 * Moves the image by the given distance, as far as its edges allow.
	 */
	public void panBy(float dx, float dy) {
		// The translation may first overshoot the edges; center pulls it back, so a drag stops
		// where the image's edge meets the view.
		this.userMatrix.postTranslate(dx, dy);
		center();
		setImageMatrix(getDisplayMatrix());
	}
}
