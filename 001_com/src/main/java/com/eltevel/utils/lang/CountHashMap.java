/*
 * Counts occurrences per key in a concurrent map of Integer totals. The instance addCount uses
 * merge, so it updates each key atomically, while the static helpers work on any Map through a
 * separate get and put.
 */
package com.eltevel.utils.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CountHashMap<K> extends ConcurrentHashMap<K, Integer> {
	private static final long serialVersionUID = -233283496039476991L;

	public CountHashMap() {
		super();
	}

	public CountHashMap(int size) {
		super(size);
	}

	public int addCount(K key) {
		return addCount(key, 1);
	}

	/**
	 * merge stores value when the key is absent and otherwise adds it, returning the new total: 3
	 * plus 2 gives 5.
	 */
	public int addCount(K key, int value) {
		return merge(key, value, Integer::sum);
	}

	public static <T> Integer addCount(Map<T, Integer> statMap, T key) {
		return addCount(statMap, key, 1);
	}

	/**
	 * Example: an existing count of 3 and value 2 store and return 5; an absent key stores value
	 * itself.
	 */
	public static <T> Integer addCount(Map<T, Integer> statMap, T key, int value) {
		Integer count = statMap.get(key);
		if (count != null)
			value += count;
		statMap.put(key, value);
		return value;
	}
}
