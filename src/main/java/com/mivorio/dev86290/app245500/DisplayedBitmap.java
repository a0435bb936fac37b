/*
 * Wraps one Bitmap and reports its pixel size. The bitmap must be non-null, since the size getters
 * read it directly.
 */
package com.mivorio.dev86290.app245500;

import android.graphics.Bitmap;

/**
 * The bitmap an ImageViewTouchBase shows, with the size its matrices are worked out from.
 */
final class DisplayedBitmap {
	private final Bitmap bitmap;

	DisplayedBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	final Bitmap getBitmap() {
		return this.bitmap;
	}

	final int getWidth() {
		return this.bitmap.getWidth();
	}

	final int getHeight() {
		return this.bitmap.getHeight();
	}
}
