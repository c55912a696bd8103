/*
 * Keeps an in-memory map of values loaded through a callback, each entry stored with its own
 * lifetime. get returns an entry that has not timed out; otherwise it asks the callback. A found
 * value is stored for valueExpiredTime. A null result becomes a null marker for
 * nullValueExpiredTime. A callback error keeps the old entry, or stores a null marker, for
 * errorValueExpiredTime. putNULL and put stamp every entry with its lifetime and start time.
 */
package com.eltevel.utils.cache;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DaemonCache<K, V> {

	private static final Logger log = Logger.getLogger(DaemonCache.class);

	private long nullValueExpiredTime = 10; // 默认10s内容
	private long valueExpiredTime = 10; // 默认10s内容
	private long errorValueExpiredTime = 10; // 默认10s内容
	/**
	 * Static and shared by every instance; setLocalCacheSize accepts only values from 1 up to this
	 * one.
	 */
	private static long LOCAL_CACHE_MAX_SIZE = 100000; // 默认最大容量100000
	/**
	 * get stops using the map once it holds more entries than this; entries are removed only by
	 * clearLocalCache.
	 */
	private long localCacheSize = LOCAL_CACHE_MAX_SIZE;

	// 本地容器数据
	private final HashMap<K, LocalCacheValue<V>> localCache = new HashMap<K, LocalCacheValue<V>>();
	// 数据回调
	private DaemonCacheDataCallBack<K, V> callback;

	/**
	 * 构造方法
	 * 
	 * @param callback
	 */
	public DaemonCache(DaemonCacheDataCallBack<K, V> callback) {
		if (callback == null) {
			throw new IllegalArgumentException(
					"when create a new DaemonCache, please implmement the DaemonCacheDataCallBack first!");
		}
		this.callback = callback;
	}

	/**
	 * 替换内部生命周期参数
	 * 
	 * @param nullValueExpiredTime
	 * @param valueExpiredTime
	 */
	public DaemonCache(long valueExpiredTime, long nullValueExpiredTime,
			long errorValueExpiredTime) {
		// Leaves callback unset, so setCallback must be called before get.
		this.valueExpiredTime = valueExpiredTime;
		this.nullValueExpiredTime = nullValueExpiredTime;
		this.errorValueExpiredTime = errorValueExpiredTime;
	}

	/**
	 * 构造方法
	 * 
	 * @param callback
	 */
	public DaemonCache(long valueExpiredTime, long nullValueExpiredTime,
			long errorValueExpiredTime, DaemonCacheDataCallBack<K, V> callback) {
		if (callback == null) {
			throw new IllegalArgumentException(
					"when create a new DaemonCache, please implmement the DaemonCacheDataCallBack first!");
		}
		this.callback = callback;
		this.nullValueExpiredTime = nullValueExpiredTime;
		this.valueExpiredTime = valueExpiredTime;
		this.errorValueExpiredTime = errorValueExpiredTime;
	}

	/**
	 * 有回调方法，使用默认的配置参数
	 */
	public DaemonCache<K, V> getDefaultDaemonCache(
			DaemonCacheDataCallBack<K, V> callback) {
		if (callback == null) {
			throw new IllegalArgumentException(
					"when create a new DaemonCache, please implmement the DaemonCacheDataCallBack first!");
		}
		// Also replaces this instance's callback; the returned cache has its own empty map but
		// copies this instance's three lifetimes.
		this.callback = callback;
		return new DaemonCache<K, V>(valueExpiredTime, nullValueExpiredTime,
				errorValueExpiredTime, callback);
	}

	/**
	 * 获取数据
	 * 
	 * @param key
	 * @return
	 */
	public V get(K key) {

		// Strictly greater: with the default limit of 100000 the bypass starts at 100001 entries,
		// and from then on results are neither read from nor written to the map.
		if (localCache.size() > localCacheSize) {

			log.debug("0-cache已经满了,直接返回业务数据");

			// Only DaemonCacheDataCallBackException is caught; any other runtime exception from
			// the callback reaches the caller.
			try {
				return callback.getDataByKey(key);
			} catch (DaemonCacheDataCallBackException e) {
				e.printStackTrace();
				return null;
			}

		}

		LocalCacheValue<V> value = localCache.get(key);

		if (value != null) { // 存在数据，检查数据有效期；否则未有命中
			// 判断有效期
			if (!value.isExpired()) { // 当前数据有效且存在，直接返回数据
				log.debug("1-返回正常的业务数据，此时业务数据在本地缓存中不仅存在而且没有过期");
				return value.getValue();
			}
			// 已过期，需要重新查询数据并设定过期时间
			log.debug("数据有，但是过期,调用数据查询接口（下层Memcache和DB的查询逻辑）");
			try {
				V tmp = callback.getDataByKey(key);
				if (tmp == null) {
					log.debug("2-没有数据，向Cache中回写Null，并设定过期时间（这里的时间可能偏长）");
					putNULL(key, nullValueExpiredTime);
					return null;
				} else {
					log.debug("3-有数据，填充数据并设定时间（业务数据过期时间）");
					put(key, new LocalCacheValue<V>(tmp), valueExpiredTime);
					return tmp;
				}

			} catch (DaemonCacheDataCallBackException e) {
				e.printStackTrace();
				log.debug("4-数据查询报错，向Cache中回写老数据，并设定过期时间（这里的时间可能偏短）");
				// Re-stores the same stale entry with a fresh start time, so its old value (null
				// for a null marker) is served until errorValueExpiredTime passes.
				put(key, value, errorValueExpiredTime);
				return value.getValue();// 返回老数据
			}

		} else {

			log.debug("没有数据，或者为NULL(NULL数据已经过期)");
			try {
				V tmp = callback.getDataByKey(key);
				if (tmp == null) {
					log.debug("5-无数据，向Cache中回写Null，并设定过期时间（这里的时间可能偏长）");
					putNULL(key, nullValueExpiredTime);
					return null;
				} else {
					log.debug("6-有数据，填充数据并设定时间（业务数据过期时间）");
					put(key, new LocalCacheValue<V>(tmp), valueExpiredTime);
					return tmp;
				}
			} catch (DaemonCacheDataCallBackException e) {
				e.printStackTrace();
				log.debug("7-数据查询报错，向Cache中回写Null，并设定过期时间（这里的时间可能偏短）");
				// A failed first lookup is cached as a null marker, so the callback is not retried
				// until errorValueExpiredTime passes.
				putNULL(key, errorValueExpiredTime);
				return null;
			}
		}

	}

	// 缓存的时候有两种状态 ： 1.正常缓存数据 ，2.缓存为null
	private void putNULL(K key, long expiredSeconds) {
		// A null marker holds no value, so a hit on it returns null without calling the callback.
		LocalCacheValue<V> value = new LocalCacheValue<V>();
		value.setNullValue(true);
		put(key, value, expiredSeconds);
	}

	private void put(K key, LocalCacheValue<V> value, long expiredSeconds) {
		// 多少纳秒过期
		value.setExpiredTime(TimeUnit.NANOSECONDS.convert(expiredSeconds,
				TimeUnit.SECONDS));
		// The lifetime is kept in nanoseconds, e.g. 10 s becomes 10,000,000,000 ns, and is
		// measured from this reading; any existing entry for the key is replaced.
		value.setExpiredStartTime(System.nanoTime());
		localCache.put(key, value);
	}

	public void setCallback(DaemonCacheDataCallBack<K, V> callback) {
		if (callback == null) {
			throw new IllegalArgumentException(
					"the callback is null here , please check !");
		}
		this.callback = callback;
	}

	public void clearLocalCache() {
		localCache.clear();
	}

	public void setLocalCacheSize(long localCacheSize) {
		if (localCacheSize <= 0 || localCacheSize > LOCAL_CACHE_MAX_SIZE) {
			throw new IllegalArgumentException(
					"the local cache size must be less then the max :"
							+ LOCAL_CACHE_MAX_SIZE);
		}
		this.localCacheSize = localCacheSize;
	}

}
