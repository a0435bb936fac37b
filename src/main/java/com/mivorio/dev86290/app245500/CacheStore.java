/*
 * Key-based cache contract storing ints, strings, booleans and a CacheState per key. It also
 * answers URL, path and readiness questions for a key and registers CacheListener callbacks.
 * AudioCacheService reads and writes entries through it, for example after a file delete.
 */
package com.mivorio.dev86290.app245500;

public interface CacheStore {
	
	public void 		addListener 		(CacheListener listener);

	public boolean 		contains 			(String key);
	
	public boolean 		isReady 			(String key);
	
	public CacheItem 	getItem 			(String key);
    
    public int 			getInt 				(String key);
    
    public CacheState 	getState 			(String key);
    
    public String 		getUrl 				(String key);
    
    public String 		getString 			(String key);
    
    public String 		getPath 			(String key);
    
    public void 		putInt 				(String key, int value);
    
    public void 		putWithState 		(String key, int value, CacheState state);
    
    public void 		putState 			(String key, CacheState state);
    
    public void 		putString 			(String key, String value);
    
    public void 		putBoolean 			(String key, boolean value);
    
    public String 		getCacheDirectory 	();


	
}
