package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Must be constructed on a thread with a Looper, because the Handler binds to the constructing
 * thread and deliveries are posted there.
 */
public final class IconLoader {
	
	final Handler mainHandler = new Handler();
	final IconLoaderTask loader = new IconLoaderTask(this);
	final DrawableCache iconSource;
	final ArrayList requestQueue;
	WeakReference contextRef = null;
	WeakReference iconsRef = null;
	private int iconArrayResId = 0;
	Thread loaderThread;
	
	/**
	 * The array is recycled and the reference dropped, so the loader task or reloadIcons obtains
	 * it again before it is used.
	 */
	public final void recycleIcons() {
		if (iconsRef != null) {
			TypedArray ta = (TypedArray)iconsRef.get();
			if (ta != null) {
				ta.recycle();
			}
			iconsRef = null;
		}
	}
	
	/**
	 * The old array is recycled before a new one is obtained. A null Resources leaves no array.
	 */
	public final void reloadIcons(Resources res) {
		this.recycleIcons();
		if (res != null) {
			this.iconsRef = new WeakReference(res.obtainTypedArray(iconArrayResId));
		}
	}
	
	IconLoader(DrawableCache cache, Context c) {
		// The thread is created but not started here.
		this.loaderThread = new Thread(loader);
		this.iconSource = cache;
		this.requestQueue = new ArrayList();
		this.iconArrayResId = R.array.activity_icons;
		
		this.contextRef = new WeakReference(c);
		Resources res = c.getResources();
		if (res != null) {
			// Held weakly, so it may be collected. The loader task reloads it when that happens.
			this.iconsRef = new WeakReference(res.obtainTypedArray(R.array.activity_icons));
		}
	}
}
