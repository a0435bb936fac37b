/*
 * Holds one cache record as package-visible fields that cache code can change in place. Only the
 * cached flag and the state have public getters.
 */
package com.mivorio.dev86290.app245500;

/**
 * One record of an AudioCacheMap: the state, the stored position, the path of the cached file,
 * the URL, a free string and whether the file is cached.
 */
public final class CacheItem {
	CacheState state;
	int position;
	String path;
	String url;
	String string;
	boolean cached;

	CacheItem(CacheState state, int position, String path, String url, String string, boolean cached) {
		this.state = state;
		this.position = position;
		this.path = path;
		this.url = url;
		this.string = string;
		this.cached = cached;
	}

	/**
	 * The record of a key the cache does not hold.
	 */
	public static CacheItem empty() {
		// Position -1, empty strings, NONE and not cached together mark a key that has no entry.
		return new CacheItem(CacheState.NONE, -1, "", "", "", false);
	}

	public boolean isCached() {
		return cached;
	}

	public CacheState getState() {
		return state;
	}
}
