package com.fennevel.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LinkedHashMap-based LRU cache, limited to maxEntries.
 */
final class LruCache extends LinkedHashMap {
	private static final int maxEntries=10;
	
	public LruCache() {
		// With accessOrder true, eviction follows use. The 11th insert evicts the entry least
		// recently read or written.
		super(maxEntries + 1, 1.0f, true);
	}
	
	@Override
	protected final boolean removeEldestEntry(Map.Entry entry) {
		return (size() > maxEntries);
	}
}
