/*
 * Keeps long running totals per key in a concurrent map, so counts can pass the int range. The
 * instance addCount sums atomically through merge, the static helpers update any Map with get then
 * put, and getCount reads a total with 0 for an absent key.
 */
package com.eltevel.utils.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CountLongHashMap<K> extends ConcurrentHashMap<K, Long> {
	private static final long serialVersionUID = -233283496039476991L;

	public CountLongHashMap() {
		super();
	}

	public CountLongHashMap(int size) {
		super(size);
	}

	public long addCount(K key) {
		return addCount(key, 1l);
	}

	public long addCount(K key, long value) {
		// merge inserts value for a new key or adds it to the current total, and returns the
		// stored result.
		return merge(key, value, Long::sum);
	}

	public static <T> Long addCount(Map<T, Long> statMap, T key) {
		return addCount(statMap, key, 1l);
	}

	public static <T> Long addCount(Map<T, Long> statMap, T key, long value) {
		Long count = statMap.get(key);
		if (count != null)
			value += count;
		statMap.put(key, value);
		return value;
	}

	//获取某key的数值
	public long getCount(K key) {
		return getCount(this, key);
	}

	/**
	 * An absent key returns 0 rather than null, so callers can unbox the result without a null
	 * check.
	 */
	public static <T> Long getCount(Map<T, Long> statMap, T key) {
		Long count = statMap.get(key);
		return count == null ? 0 : count.longValue();
	}
}
