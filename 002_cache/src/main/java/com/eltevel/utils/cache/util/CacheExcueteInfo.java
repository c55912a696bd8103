/*
 * Totals for one period of cache use: largest element count, successful calls and all calls.
 */
package com.eltevel.utils.cache.util;

/**
 * 一个时间段的缓存执行情况
 */
public class CacheExcueteInfo {

	/**
	 * Highest number of cached elements seen in the period.
	 */
	int maxCachedElement;

	/**
	 * Successes out of total, so success never exceeds total when filled consistently.
	 */
	int success;

	int total;

	public int getMaxCachedElement() {
		return maxCachedElement;
	}

	public void setMaxCachedElement(int maxCachedElement) {
		this.maxCachedElement = maxCachedElement;
	}

	public int getSuccess() {
		return success;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
