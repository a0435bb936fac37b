/*
 * Delivers a drawable into an ImageView only if the view still exists and still carries the
 * expected Integer tag.
 */
package com.mivorio.dev86290.app245500;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public final class ImageViewTarget implements DrawableTarget {

	public ImageViewTarget(ImageView imageView, int tag) {
		// The soft reference lets memory pressure reclaim the view even while a load for it is
		// pending.
		viewRef = new SoftReference(imageView);
		tagId = tag;
	}

	@Override
	public final void onDrawableLoaded(Drawable drawable) {
		ImageView view = (ImageView)viewRef.get();
		if (view != null) {
			Object target = view.getTag();
			
			if (target != null && target instanceof Integer) {
				int targetId = ((Integer)target).intValue();
				// The tag check stops stale results from landing in a view that has since been
				// given a different id, for example a recycled list row.
				if (targetId == tagId) {
					// Clearing the tag means any later delivery for the same id is ignored.
					view.setTag(null);
					view.setImageDrawable(drawable);
				}
			}
		}
	}
			
	final SoftReference viewRef;
	final int tagId;
}
