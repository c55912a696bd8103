/*
 * Records a key and the second at which it was accessed.
 */
package com.eltevel.utils.cache.util;

/**
 * 一次缓存访问: key 与访问时间(秒)
 */
public class CacheData {

	String key;

	long time;

	public long getTime() {
		return time;
	}
}
