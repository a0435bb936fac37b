/*
 * Main-thread delivery of an icon already found in the cache. It reads the drawable from the cache
 * again when it runs, instead of carrying the one seen on the loader thread.
 */
package com.mivorio.dev86290.app245500;

import android.graphics.drawable.Drawable;

final class CachedDrawableDelivery implements Runnable {
	final IconLoaderTask loader;
	final LoadRequest request;
	
	CachedDrawableDelivery(IconLoaderTask l, LoadRequest r) {
		this.loader = l;
		this.request = r;
	}
	
	public final void run() {
		// The request is dropped when it has no target. It is also dropped when the cache no
		// longer returns a drawable by the time this runs.
		if (request.target != null) {
			Drawable d = loader.owner.iconSource.getDrawable(request.resourceId);
	        if (d != null) {
	            request.target.onDrawableLoaded(d);
	        }
		}
    }
}
