package org.pelnolor.apm.agent.hierarchy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bounded, thread-safe key-value cache on an access-ordered LinkedHashMap, with each value wrapped
 * in a CacheValue stamped at insertion. Every method locks the map. put evicts the least recently
 * accessed entries while the size exceeds maxSize. get drops an entry older than ttlMillis, and -1
 * turns expiry off. Only get checks age, so containsKey, keys and sortedEntries can still include
 * expired entries.
 */
public class LruCache {

    private final int    maxSize;
    //cache time tolive millis
    private final long   ttlMillis;
    // linked hash map
    private final LinkedHashMap map;

    public LruCache(int maxSize){
        this(maxSize, -1);
    }

    public LruCache(int maxSize, long ttlMillis){
        this.maxSize = maxSize;
        this.ttlMillis = ttlMillis;
        // The true flag orders iteration from least to most recently accessed, which put's
        // eviction relies on. maxSize / 2 only sets the initial capacity.
        this.map = new LinkedHashMap(maxSize / 2, 0.75F, true);
    }

    public void clear() {
        synchronized (map) {
            map.clear();
        }
    }

    // 每次put数据时，map的大小是否超过size
    public Object put(Object key, Object value) {
        synchronized (map) {
            CacheValue oldValue = (CacheValue) map.put(key, new CacheValue(value, System.currentTimeMillis()));
            // Example: with maxSize 2, put a, put b, get a, then put c leaves the order b, a, c,
            // and b, at the head, is removed.
            while (map.size() > maxSize) {
                map.remove(map.keySet().iterator().next());
            }
            return oldValue == null ? null : oldValue.value;
        }
    }

    public Object getOrPut(Object key, Object value) {
        synchronized (map) {
            CacheValue existingValue = (CacheValue) map.get(key);
            // Reached when the key is absent, stores null, or stores an unequal value. It then
            // returns put's result, the previous value or null, rather than the new value. An
            // equal stored value is returned as is, with its timestamp unchanged.
            if (existingValue == null || existingValue.value == null || !existingValue.value.equals(value)) {
                return put(key, value);
            }
            return existingValue.value;
        }
    }

    public Object remove(Object key) {
        synchronized (map) {
            CacheValue value = (CacheValue) map.remove(key);
            return value == null ? null : value.value;
        }
    }

    public Object get(Object key) {
        // Locked even for reads, because get on an access-ordered LinkedHashMap moves the entry
        // and so changes the map's structure.
        synchronized (map) {
            CacheValue value = (CacheValue) map.get(key);
            if (value == null) {
                return null;
            }
            // With ttlMillis 1000, an entry stored at t=0 is still returned at t=1000 but removed
            // by a get at t=1001.
            if (ttlMillis > -1 && System.currentTimeMillis() - value.timestamp > ttlMillis) {
                map.remove(key);
                return null;
            }
            return value.value;
        }
    }

    public boolean containsKey(Object key) {
        synchronized (map) {
            return map.containsKey(key);
        }
    }

    public List keys() {
        synchronized (map) {
            return new ArrayList(map.keySet());
        }
    }

    public List sortedEntries(Comparator valueComparator) {
        synchronized (map) {
            Map.Entry[] entries = (Map.Entry[]) map.entrySet().toArray(new Map.Entry[map.size()]);
            Arrays.sort(entries, new EntryValueComparator(this, valueComparator));
            // The list wraps an array filled under the lock, so later cache changes don't alter
            // its order.
            return Arrays.asList(entries);
        }
    }

}
