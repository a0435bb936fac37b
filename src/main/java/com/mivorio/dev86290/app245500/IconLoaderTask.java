/*
 * Background worker that drains the owner's request queue. Each request is served either from the
 * drawable cache or by reading the icon at the request's index from the shared TypedArray. Results
 * reach targets only through runnables posted to the owner's main handler, so the target code runs
 * on that handler's thread.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class IconLoaderTask implements Runnable {
	IconLoaderTask(IconLoader owner) {
		this.owner = owner;
	}

	public final void run() {
		synchronized (this) {
			// Requests are taken from the front of the queue, first in first out, until it is
			// empty. The loop holds this task's monitor while it runs.
			while (owner.requestQueue.size() > 0) {
				LoadRequest req;
				Context ctx;
				TypedArray icons;
		        Drawable icon;
		        req = (LoadRequest)owner.requestQueue.remove(0);
		        if (req != null) {
			        // Both checks are needed, because the cache can report a bitmap while
			        // getDrawable still returns null, for example after its context is collected.
			        if (owner.iconSource.hasDrawable(req.resourceId) && owner.iconSource.getDrawable(req.resourceId) != null) {
			        	owner.mainHandler.post(new CachedDrawableDelivery(this, req));
			        } else {
			            ctx = null;
			            if (owner.contextRef != null) {
			            	ctx = (Context)owner.contextRef.get();
			            }
			            icons = null;
			            if (owner.iconsRef != null) {
			                icons = (TypedArray)owner.iconsRef.get();
			            }
			            // The icon array is held weakly, so once it is collected it is obtained
			            // again from the live context's resources.
			            if (icons == null && ctx != null) {
			                owner.reloadIcons(ctx.getResources());
			                if (owner.iconsRef != null) {
			                    icons = (TypedArray)owner.iconsRef.get();
			                }
			            }
			            // resourceId is treated as an index into the icon array. It must be at
			            // least 0, below 16777215 and below the array length, otherwise the
			            // request is dropped silently.
			            if (ctx != null && icons != null && req != null && req.resourceId >= 0 && req.resourceId < 16777215) {
			                if (req.resourceId < icons.length()) {
			                	try {
			                		icon = icons.getDrawable(req.resourceId);
			                		if (icon != null) {
			                			// The drawable is cached before delivery, so a later
			                			// request for the same index takes the cached path.
			                			owner.iconSource.putDrawable(req.resourceId, icon);
			                			owner.mainHandler.post(new DrawableDelivery(this, req, icon));
			                		}
			                	} catch (Resources.NotFoundException notFound) {
			                	}
			                }
			            }
			        }
		        }
			}
		}		
	}

	
	final IconLoader owner;
}
