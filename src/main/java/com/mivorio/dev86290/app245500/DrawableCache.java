/*
 * Drawable store keyed by icon index. IconLoaderTask checks it, fills it, and reads it for cached
 * deliveries.
 */
package com.mivorio.dev86290.app245500;

import android.graphics.drawable.Drawable;

public interface DrawableCache {
	public Drawable getDrawable(int resourceId);

	public void putDrawable(int resourceId, Drawable drawable);

	public boolean hasDrawable(int resourceId);
}
