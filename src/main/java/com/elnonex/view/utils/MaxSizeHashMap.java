/*
 * Keeps at most maxSize entries in insertion order, evicting the oldest entry once a put pushes
 * the size past the limit.
 */
package com.elnonex.view.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {
	private final int maxSize;

	public MaxSizeHashMap(final int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
