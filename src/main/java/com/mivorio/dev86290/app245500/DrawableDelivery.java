/*
 * Main-thread delivery of a drawable the loader task has just read from the icon array.
 */
package com.mivorio.dev86290.app245500;

import android.graphics.drawable.Drawable;

final class DrawableDelivery implements Runnable {
	final IconLoaderTask loader;
	final LoadRequest request;
	final Drawable drawable;
	
	DrawableDelivery(IconLoaderTask l, LoadRequest r, Drawable d) {
		this.loader = l;
		this.request = r;
		this.drawable = d;
	}
	
	public final void run() {
		// If the request has no target the drawable is discarded, although it has already been
		// written to the cache.
		if (request.target != null) {
			request.target.onDrawableLoaded(drawable);
		}
	}
}
