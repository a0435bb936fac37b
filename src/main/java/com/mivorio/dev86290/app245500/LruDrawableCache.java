/*
 * DrawableCache backed by Picasso's LruCache of bitmaps, keyed by the decimal string of the icon
 * index.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class LruDrawableCache implements DrawableCache {
	private final LruCache cache;
	/**
	 * The context is held weakly only to get Resources when bitmaps are wrapped back into
	 * drawables.
	 */
	private WeakReference contextRef = null;

	public LruDrawableCache(Context context) {
		this.cache = new LruCache(context);
		this.contextRef = new WeakReference(context);
	}

	/**
	 * Each call wraps the cached bitmap in a new BitmapDrawable. The result is null when no bitmap
	 * is cached or the context has been collected.
	 */
	public final Drawable getDrawable(int resourceId) {
		Drawable result = null;
		Bitmap bitmap = this.cache.get(Integer.toString(resourceId));
		Resources resources = null;
		if (contextRef != null) {
			Context context = (Context)contextRef.get();
			if (context != null) {
				resources = context.getResources();
			}
		}
		
		if (bitmap != null && resources != null) { 
			result = new BitmapDrawable(resources, bitmap);
		}
		
		return result;
	}

	public final void putDrawable(int resourceId, Drawable drawable) {
	    Bitmap bitmap = null;
	    // Bitmap drawables store their own bitmap. Any other drawable is rasterized at its
	    // intrinsic size.
	    if (drawable instanceof BitmapDrawable) {
	        bitmap = ((BitmapDrawable)drawable).getBitmap();
	    } else {
	        int width = drawable.getIntrinsicWidth();
	        // A non-positive intrinsic size is clamped to 1. For example, a drawable reporting -1
	        // by -1 is drawn into a 1x1 bitmap.
	        width = width <= 0 ? 1 : width;
	        int height = drawable.getIntrinsicHeight();
	        height = height <= 0 ? 1 : height;
	        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
	        // This changes the bounds of the drawable passed in, not of a copy.
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        drawable.draw(canvas);
	    }
	    
	    if (bitmap != null) { 
	        this.cache.set(Integer.toString(resourceId), bitmap);
	    }
	}
	
	/**
	 * This checks only the bitmap and ignores the context, so it can be true while getDrawable
	 * returns null.
	 */
	public final boolean hasDrawable(int resourceId) {
		boolean result = false;
		Bitmap bitmap = this.cache.get(Integer.toString(resourceId));
		if (bitmap != null) {
			result = true;
		}
		return result;
	}
}
