/*
 * Builds one shared LruImageCache on first request and returns that same cache to every caller.
 */
package com.mivorio.dev86290.app245500;

import com.android.volley.toolbox.ImageLoader;

/**
 * The one in-memory image cache the photo screens share: an eighth of the heap.
 */
final class ImageCacheFactory {
    private static ImageLoader.ImageCache imageCache = null;

    private ImageCacheFactory() {
    }

    /**
     * Synchronized so that two threads asking at the same time cannot build two caches.
     */
    static synchronized ImageLoader.ImageCache getImageCache() {
        if (imageCache == null) {
            // maxMemory is in bytes, so a 256 MB heap passes 33554432.
            imageCache = new LruImageCache((int) (Runtime.getRuntime().maxMemory() / 8));
        }
        return imageCache;
    }
}
