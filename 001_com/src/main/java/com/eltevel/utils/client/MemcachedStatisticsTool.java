/*
 * Counts cache calls per cache name and command in a shared static map, with each read returning
 * the count since the previous read.
 */
package com.eltevel.utils.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 缓存正常调用次数统计
 */
public class MemcachedStatisticsTool {

	/**
	 * Keys have the form memName + "_" + cmd, so "user" with "get" counts under "user_get".
	 */
	private static Map<String, AtomicInteger> callStatisticsMap = new ConcurrentHashMap<String, AtomicInteger>(20);

	public static void callStatistics(String memName, String cmd) {
		String key = toStatisticsKey(memName, cmd);
		// Lock-free fast path; the synchronized re-check makes sure only one counter is created
		// per key, so concurrent first calls do not lose increments.
		AtomicInteger counter = callStatisticsMap.get(key);
		if (counter == null) {
			synchronized (callStatisticsMap) {
				counter = callStatisticsMap.get(key);
				if (counter == null) {
					counter = new AtomicInteger(0);
					callStatisticsMap.put(key, counter);
				}
			}
		}
		counter.incrementAndGet();
	}

	// returns the current count and resets it
	public static int getCallStatisticsInfo(String memName, String cmd) {
		AtomicInteger counter = callStatisticsMap.get(toStatisticsKey(memName, cmd));
		// Resetting with getAndSet means each count is reported once; a key never called returns
		// 0.
		return counter == null ? 0 : counter.getAndSet(0);
	}

	private static String toStatisticsKey(String memName, String cmd) {
		return memName + "_" + cmd;
	}
}
