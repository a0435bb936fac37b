/*
 * Adapts Picasso's size-bounded LruCache to Volley's ImageCache, keyed by whatever string Volley
 * passes as url. Bitmaps are shared between requests and evicted least-recently-used first once
 * maxBytes is exceeded.
 */
package com.mivorio.dev86290.app245500;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.squareup.picasso.LruCache;

/**
 * Volley's image cache kept in Picasso's size-bounded LruCache.
 */
final class LruImageCache implements ImageLoader.ImageCache {
    private final LruCache cache;

    LruImageCache(int maxBytes) {
        this.cache = new LruCache(maxBytes);
    }

    @Override
    public final Bitmap getBitmap(String url) {
        return this.cache.get(url);
    }

    @Override
    public final void putBitmap(String url, Bitmap bitmap) {
        this.cache.set(url, bitmap);
    }
}
