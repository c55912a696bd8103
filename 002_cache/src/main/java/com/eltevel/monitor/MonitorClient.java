/*
 * Keeps one hit-rate counter per cache name, created lazily on the first report for that cache.
 */
package com.eltevel.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.eltevel.utils.statistics.StatisticsPercent;

/**
 * 缓存命中统计, 每个缓存一个 StatisticsPercent, 每分钟写日志
 */
public class MonitorClient {

	private final Map<String, StatisticsPercent> cacheStats = new ConcurrentHashMap<String, StatisticsPercent>();

	public void countCacheCount(String cacheName, boolean isSuccess) {
		StatisticsPercent stat = cacheStats.get(cacheName);
		if (stat == null) {
			// Re-checking under the lock creates only one StatisticsPercent per cache, so early
			// counts are not split over discarded instances.
			synchronized (cacheStats) {
				stat = cacheStats.get(cacheName);
				if (stat == null) {
					// The counter is labelled with the "cache_" prefix before the cache name.
					stat = new StatisticsPercent("cache_" + cacheName);
					cacheStats.put(cacheName, stat);
				}
			}
		}
		stat.increment(isSuccess);
	}
}
