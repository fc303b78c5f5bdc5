/*
 * Orders map entries whose values are CacheValue wrappers by unwrapping them and passing the inner
 * values to the delegate comparator.
 */
package org.pelnolor.apm.agent.hierarchy;

import java.util.Comparator;
import java.util.Map;

/**
 * Compare entries by their values
 * 
 * @see LruCache#sortedEntries(Comparator)
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
class EntryValueComparator implements Comparator {
    final Comparator delegate;
    final LruCache    owner;

    EntryValueComparator(LruCache owner, Comparator delegate){
        this.owner = owner;
        this.delegate = delegate;
    }

    public int compareEntryValues(Map.Entry o1, Map.Entry o2) {
        // An entry value that is not a CacheValue throws ClassCastException.
        return delegate.compare(((CacheValue) o1.getValue()).value, ((CacheValue) o2.getValue()).value);
    }

    public int compare(Object a, Object b) {
        return compareEntryValues((Map.Entry) a, (Map.Entry) b);
    }
}
