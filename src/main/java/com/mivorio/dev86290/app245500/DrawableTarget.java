/*
 * Receives a loaded icon, called from runnables posted to the loader's handler.
 */
package com.mivorio.dev86290.app245500;

import android.graphics.drawable.Drawable;

public interface DrawableTarget {
	void onDrawableLoaded (Drawable drawable);
}
