/*
 * Caches values per key and per class loader. putCached stores a value under a key for one loader;
 * getCached looks the key up for the given loader and, on a miss, takes the entry of the nearest
 * ancestor loader that has one.
 */
package org.pelnolor.apm.agent.instrument.classloader;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类加载器的cache
 */
public class ClassLoaderCache {

	private Map cache = new ConcurrentHashMap();

	/**
	 * 如果找不到，则寻找父加载器
	 */
	public Object getCached(ClassLoader classLoader, String key) {
		Object result = null;
		Map map = (Map) cache.get(key);
		if (map != null) {
			if (map.containsKey(classLoader)) {
				result = map.get(classLoader);
			} else {
				// A null loader has no parents to search, so a miss for it returns null.
				ClassLoader parentLoader = classLoader == null ? null : classLoader.getParent();

				while (parentLoader != null && !parentLoader.getClass().equals(ClassLoader.class)) {
					if (map.containsKey(parentLoader)) {
						result = map.get(parentLoader);
						break;
					}
					parentLoader = parentLoader.getParent();
				}
			}
		}
		return result;
	}

	public void putCached(ClassLoader classLoader, String key, Object value) {
		if (!cache.containsKey(key)) {
			cache.put(key, new HashMap());
		}
		((Map) cache.get(key)).put(classLoader, value);
	}
}
