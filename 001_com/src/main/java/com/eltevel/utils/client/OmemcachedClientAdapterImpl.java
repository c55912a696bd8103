/*
 * Adapts the com.whalin MemCachedClient to MemcachedClientAdapter by passing each call straight
 * through, so expiry, missing-key and failure behaviour are those of that client.
 */
package com.eltevel.utils.client;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.whalin.MemCached.MemCachedClient;

/**
 * 分布式内存缓存接口适配(com.whalin MemCachedClient)
 */
public class OmemcachedClientAdapterImpl implements MemcachedClientAdapter {

	/**
	 * Supplied once in the constructor and exposed unchanged by getMemcached.
	 */
	private MemCachedClient memcachedClient;

	public OmemcachedClientAdapterImpl(MemCachedClient memcachedClient) {
		this.memcachedClient = memcachedClient;
	}

	@Override
	public void set(String key, Object value, Date date) {
		memcachedClient.set(key, value, date);
	}

	@Override
	public void delete(String key) {
		memcachedClient.delete(key);
	}

	@Override
	public Object get(String key) {
		return memcachedClient.get(key);
	}

	@Override
	public String getString(String key) {
		// A stored value that is not a String makes this cast throw ClassCastException.
		return (String) get(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Map<String, T> getMulti(String[] keys) {
		// Unchecked cast: the map's value type is whatever the caller asks for, and a wrong T only
		// fails later, when a value is read.
		return (Map<String, T>) memcachedClient.getMulti(keys);
	}

	@Override
	public <T> Map<String, T> getMulti(Collection<String> keys) {
		// Copies the collection into an array and reuses the array overload, so both overloads
		// behave alike.
		return getMulti(keys.toArray(new String[0]));
	}

	@Override
	public void replace(String key, Object value, Date date) {
		memcachedClient.replace(key, value, date);
	}

	@Override
	public boolean keyExists(String key) {
		return memcachedClient.keyExists(key);
	}

	@Override
	public Object[] getMultiArray(String[] keys) {
		return memcachedClient.getMultiArray(keys);
	}

	@Override
	public long incr(String key) {
		return memcachedClient.incr(key);
	}

	@Override
	public long decr(String key) {
		return memcachedClient.decr(key);
	}

	@Override
	public Object getMemcached() {
		return memcachedClient;
	}
}
