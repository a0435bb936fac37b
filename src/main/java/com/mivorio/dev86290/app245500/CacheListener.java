/*
 * Callback told when the cache state stored for a key changes.
 */
package com.mivorio.dev86290.app245500;

public interface CacheListener  {
	
	public abstract void onStateChanged(String key, CacheState state);
	
}
