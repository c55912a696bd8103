/*
 * Abstracts a memcached client so callers use string keys and a Date expiry without depending on
 * one client library.
 */
package com.eltevel.utils.client;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * 分布式内存缓存接口
 */
public interface MemcachedClientAdapter {

	/**
	 * The date is the expiry passed through to the underlying client.
	 */
	void set(String key, Object value, Date date);

	void delete(String key);

	Object get(String key);

	String getString(String key);

	<T> Map<String, T> getMulti(String[] keys);

	<T> Map<String, T> getMulti(Collection<String> keys);

	void replace(String key, Object value, Date date);

	boolean keyExists(String key);

	Object[] getMultiArray(String[] keys);

	long incr(String key);

	long decr(String key);

	/**
	 * 获取原生客户端对象
	 */
	Object getMemcached();
}
