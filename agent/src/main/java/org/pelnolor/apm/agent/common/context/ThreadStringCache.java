/*
 * Per-thread string cache. The static lookup and store methods reach the calling thread's own
 * instance, which wraps an LruCache constructed with 200, and clear() discards that instance.
 */
package org.pelnolor.apm.agent.common.context;

import org.pelnolor.apm.agent.hierarchy.LruCache;

public final class ThreadStringCache
{
	
	public static String lookup(Object key){
		final ThreadStringCache cache = (ThreadStringCache)cacheHolder.get();
		// A key not in the cache yields an empty string rather than null.
		if(cache.cache.containsKey(key)){
			return cache.lookupCached(key); 
		}
		return "";
	}
	
	
	 public static void store(Object key,String value)
	 {
		 final ThreadStringCache cache = ((ThreadStringCache)cacheHolder.get());
		 cache.storeCached(key, value);
	 }
	 
	 /**
	  * Removes the thread's instance; the next lookup or store gets a fresh, empty cache.
	  */
	 public static void clear(){
		 cacheHolder.remove();
	 }
	    
	 private static ThreadLocal cacheHolder = new StringCacheThreadLocal();

	
	 LruCache cache;
	    
	    ThreadStringCache()
	    {
	        cache = new LruCache(200);
	    }
	    
	   
	    private String lookupCached(Object key)
	    {
	    	if(!cache.containsKey(key)){
	    		return "";
	    	}
	        return (String) cache.get(key);
	    }
	    
	   
	    private void storeCached(Object key,String value)
	    {
	    	 cache.put(key, value);  
	    }

}
