/*
 * Wraps an xmemcached MemcachedClient behind MemcachedClientAdapter. It turns the library's
 * timeout, interrupt and memcached exceptions into logged errors and default results: null, an
 * empty map or 0. After a call returns normally it notifies the optional operHandler, tagging the
 * call with memName. On a get or getMulti failure it also passes the exception and keys to the
 * optional errorHandler before logging. Handlers and memName come from setters after construction,
 * and a null handler is simply skipped. getString, keyExists and getMultiArray are built on get
 * and getMulti.
 */
package com.eltevel.utils.client;

import com.eltevel.utils.error.report.XmemcachedErrorHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.GetsResponse;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.exception.MemcachedException;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

/**
 * 分布式内存缓存接口适配(通用)
 * 
 * 
 */
public class XmemcachedClientAdapterImpl implements MemcachedClientAdapter {

	private static final Logger logger = Logger.getLogger(XmemcachedClientAdapterImpl.class);

	/**
	 * Set only by the constructor; every operation and getMemcached use this instance.
	 */
	private MemcachedClient xmemcachedClient;

	/**
	 * 错误异常处理Handler
	 */
	private XmemcachedErrorHandler errorHandler;

	/**
	 * 记录缓存正常操作处理Handler
	 */
	private XmemCachedOperHandler operHandler;
	
	/**
	 * 内存名称
	 */
	private String memName;

	public XmemcachedClientAdapterImpl(MemcachedClient xmemcachedClient) {
		super();
		this.xmemcachedClient = xmemcachedClient;
	}

	/**
	 * 缓存存储操作
	 * 
	 * @param key
	 * @param value
	 * @param date
	 */
	@Override
	public void set(String key, final Object value, Date date) {

		try {
			// The expiry is the Date's epoch time truncated to whole seconds, e.g. 5,999 ms
			// becomes 5. A null date throws NullPointerException, which none of the catch clauses
			// handle.
			xmemcachedClient.set(key, (int) (date.getTime() / 1000), value);
			// Notified only after the client call returns, so failed writes are never logged or
			// counted.
			if (operHandler != null) {
				operHandler.handleOnSet(this.memName, MemCmd._set.getCmd(), key);
			}
		} catch (TimeoutException e) {
			logger.error("XmemcachedClientAdapter set TimeoutException:", e);
		} catch (InterruptedException e) {
			logger.error("XmemcachedClientAdapter set InterruptedException:", e);
		} catch (MemcachedException e) {
			logger.error("XmemcachedClientAdapter set MemcachedException:", e);
		}
	}

	/**
	 * 缓存删除操作
	 * 
	 * @param key
	 */
	@Override
	public void delete(final String key) {

		try {
			xmemcachedClient.delete(key);
			if (operHandler != null) {
				operHandler.handleOnDelete(this.memName, key);
			}
		} catch (TimeoutException e) {
			logger.error("XmemcachedClientAdapter delete TimeoutException:", e);
		} catch (InterruptedException e) {
			logger.error("XmemcachedClientAdapter delete InterruptedException:", e);
		} catch (MemcachedException e) {
			logger.error("XmemcachedClientAdapter delete MemcachedException:", e);
		}
	}

	/**
	 * 缓存获取操作
	 * 
	 * @param key
	 * @return
	 */
	@Override
	public Object get(final String key) {

		// Stays null both for a missing key and for a failed call; callers cannot tell the two
		// apart.
		Object result = null;
		try {
			result = xmemcachedClient.get(key);
			if (operHandler != null) {
				operHandler.handleOnGet(this.memName, key);
			}
		} catch (TimeoutException e) {
			// errorHandler sees the exception and key before the error is logged.
			if (errorHandler != null) {
				errorHandler.handleErrorOnGet(e, key);
			}
			logger.error("XmemcachedClientAdapter get TimeoutException:", e);
		} catch (InterruptedException e) {
			if (errorHandler != null) {
				errorHandler.handleErrorOnGet(e, key);
			}
			logger.error("XmemcachedClientAdapter get InterruptedException:", e);
		} catch (MemcachedException e) {
			if (errorHandler != null) {
				errorHandler.handleErrorOnGet(e, key);
			}
			logger.error("XmemcachedClientAdapter get MemcachedException:", e);
		}

		return result;
	}

	/**
	 * 缓存获取String类型操作
	 * 
	 * @param key
	 * @return
	 */
	@Override
	public String getString(final String key) {

		String result = null;
		Object obj = this.get(key);
		if (obj != null) {
			// Throws ClassCastException if the stored value is not a String.
			result = (String) obj;
		}

		return result;
	}

	/**
	 * 缓存multiget操作 return T成员不许不是Object
	 * 
	 * @param keys
	 * @return
	 */
	@Override
	public <T> Map<String, T> getMulti(String[] keys) {

		// Delegates to the Collection overload through a fixed-size list view of the array.
		return getMulti(Arrays.asList(keys));
	}

	/**
	 * 缓存multiget操作 return T成员不许不是Object
	 * 
	 * @param keys
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> Map<String, T> getMulti(Collection<String> keys) {

		// Starts empty, so any failure returns an empty map rather than null.
		Map<String, T> result = new HashMap<String, T>();
		try {
			// Only keys found in the cache appear in the response, and each hit triggers a
			// single-key handleOnGet. The get counter therefore rises once per found key, and
			// misses are not counted.
			Map<String, GetsResponse<Object>> gotValues = xmemcachedClient.gets(keys);
			if (MapUtils.isNotEmpty(gotValues)) {
				for (Map.Entry<String, GetsResponse<Object>> entry : gotValues.entrySet()) {
					// The cast is unchecked here; a value of the wrong type only fails later,
					// where the caller uses it as T.
					result.put(entry.getKey(), (T) entry.getValue().getValue());
					if (operHandler != null) {
						operHandler.handleOnGet(this.memName, entry.getKey());
					}
				}
			}
		} catch (TimeoutException e) {
			if (errorHandler != null) {
				// The whole requested key list is handed to errorHandler as an array.
				errorHandler.handleErrorOnGet(e, keys.toArray(new String[0]));
			}
			logger.error("XmemcachedClientAdapter getMulti TimeoutException:", e);
		} catch (InterruptedException e) {
			if (errorHandler != null) {
				errorHandler.handleErrorOnGet(e, keys.toArray(new String[0]));
			}
			logger.error("XmemcachedClientAdapter getMulti InterruptedException:", e);
		} catch (MemcachedException e) {
			if (errorHandler != null) {
				errorHandler.handleErrorOnGet(e, keys.toArray(new String[0]));
			}
			logger.error("XmemcachedClientAdapter getMulti MemcachedException:", e);
		}
		return result;
	}

	/**
	 * 缓存replace操作
	 * 
	 * @param key
	 * @param value
	 * @param date
	 */
	@Override
	public void replace(String key, final Object value, Date date) {

		try {
			xmemcachedClient.replace(key, (int) (date.getTime() / 1000), value);
			if (operHandler != null) {
				// Counted under the "replace" string, but only if isAll is set or
				// MemCmd.valueOfCmd("replace") maps to a configured command.
				operHandler.handleOnSet(this.memName, "replace", key);
			}
		} catch (TimeoutException e) {
			logger.error("XmemcachedClientAdapter set TimeoutException:", e);
		} catch (InterruptedException e) {
			logger.error("XmemcachedClientAdapter set InterruptedException:", e);
		} catch (MemcachedException e) {
			logger.error("XmemcachedClientAdapter set MemcachedException:", e);
		}
	}

	@Override
	public boolean keyExists(String s) {
		// Checks presence with a full get, so it also logs and counts a get, and a failed get
		// reads as absent.
		return get(s) != null;
	}

	@Override
	public Object[] getMultiArray(String[] keys) {

		Map<String, Object> map = getMulti(keys);
		if (map == null) {
			return new Object[0];
		}
		// Results line up with keys by index, and missing keys give null. For keys {"a","b"} with
		// only "a" stored the result is [valueA, null]; a duplicated key gets the same value in
		// both slots.
		Object[] result = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) {
			result[i] = map.get(keys[i]);
		}
		return result;
	}

	/**
	 *  incr缓存操作
	 */
	@Override
	public long incr(String key) {
		
		try {
			// Increments by 1 and returns the counter's new value.
			long value = xmemcachedClient.incr(key, 1);
			if (operHandler != null) {
				operHandler.handleOnIncrdecr(this.memName, "incr", key);
			}
			return value;
		} catch (TimeoutException e) {
			logger.error("XmemcachedClientAdapter delete TimeoutException:", e);
		} catch (InterruptedException e) {
			logger.error("XmemcachedClientAdapter delete InterruptedException:", e);
		} catch (MemcachedException e) {
			logger.error("XmemcachedClientAdapter delete MemcachedException:", e);
		}
		
		// Any caught failure yields 0, which cannot be told apart from a real counter value of 0.
		return 0L;
	}

	/**
	 *  decr缓存操作
	 */
	@Override
	public long decr(String key) {
		
		try {
			// Decrements by 1; like incr, it returns 0 on any caught failure.
			long value = xmemcachedClient.decr(key, 1);
			if (operHandler != null) {
				operHandler.handleOnIncrdecr(this.memName, "decr", key);
			}
			return value;
		} catch (TimeoutException e) {
			logger.error("XmemcachedClientAdapter delete TimeoutException:", e);
		} catch (InterruptedException e) {
			logger.error("XmemcachedClientAdapter delete InterruptedException:", e);
		} catch (MemcachedException e) {
			logger.error("XmemcachedClientAdapter delete MemcachedException:", e);
		}
		
		return 0L;
		
	}

	/**
	 * 获取原生客户端对象，方便其他操作
	 */
	@Override
	public Object getMemcached() {
		
		// Calls made directly on the raw client bypass both handlers and the exception handling
		// here.
		return xmemcachedClient;
	}

	
	public void setErrorHandler(XmemcachedErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public void setOperHandler(XmemCachedOperHandler operHandler) {
		this.operHandler = operHandler;
	}

	public String getMemName() {
		return memName;
	}

	/**
	 * This name is what handlers receive as memRemote, so it should equal the operHandler's
	 * memName for getStatistics to read these counts.
	 */
	public void setMemName(String memName) {
		this.memName = memName;
	}
}
