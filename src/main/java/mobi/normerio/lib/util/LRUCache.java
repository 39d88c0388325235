/*
 * Wraps an access-ordered LinkedHashMap that drops its eldest entry on insert once the size passes
 * the capacity; every method holds the object's lock.
 */
package mobi.normerio.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that drops its least recently used entry beyond capacity. Safe to use from several threads.
 */
public class LRUCache<K, V> {
	private final LinkedHashMap<K, V> map;

	public LRUCache(final int capacity) {
		// Access order moves an entry to the end when it is put; containsKey does not count as a
		// use.
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				// Checked after each insert. With capacity 2, putting a third key removes the key
				// that was put or updated longest ago.
				return size() > capacity;
			}
		};
	}

	public synchronized V put(K key, V value) {
		return map.put(key, value);
	}

	public synchronized V remove(Object key) {
		return map.remove(key);
	}

	public synchronized boolean containsKey(Object key) {
		return map.containsKey(key);
	}
}
