package com.fennevel.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LinkedHashMap-based LRU cache, limited to maxEntries.
 */
final class LruCache extends LinkedHashMap {
	private final int maxEntries=10;
	
	public LruCache() {
		// With accessOrder true, eviction follows use. The 11th insert evicts the entry least
		// recently read or written.
		super(1 + (int) (10.0 / (double) 1.0), (float) 1.0, true);
	}
	
	@Override
	protected final boolean removeEldestEntry(Map.Entry entry) {
		return (size() > maxEntries);
	}
}
