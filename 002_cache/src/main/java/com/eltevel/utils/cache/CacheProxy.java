/*
 * Serves named caches backed either by local Ehcache `Cache` objects or by memcached through a
 * `MemCachedClient` shared by each server group. `init` builds both kinds from a
 * `CacheProxyConfig` and must run before any get, set or clear, because every operation looks the
 * name up in `cacheNameToCache` and throws `NullPointerException` for unknown names. On a miss,
 * reads ask the `ValueGenerator` registered for the name and write the result back, and every
 * lookup is counted through `doStat`. Explicit clears are also recorded with the refresh-center
 * client, and `shutdown` releases the `CacheManager`, that client, the clear thread and every
 * connection pool.
 */
package com.eltevel.utils.cache;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;
import com.eltevel.monitor.MonitorClient;
import com.eltevel.refreshcenter.RefreshCenterClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.xml.sax.SAXException;

/**
 * CacheProxy可以通过init初始化<br/>
 * 可以传入配置文件路径，也可以直接传入配置对象<br/>
 *
 */
public class CacheProxy {

	private static Logger logger = Logger.getLogger("cacheManager");
	//是否记录日志，默认为记录
	boolean isLog = true;
	//缓存管理器
	CacheManager ehCacheLocalManager = new CacheManager();
	//配置类
	CacheProxyConfig config;
	//cacheName对应的缓存对象
	TreeMap<String, Object> cacheNameToCache = new TreeMap<String, Object>();
	//cacheName对应的配置
	TreeMap<String, CacheProxyConfig.RemoteChacheConfig> remoteNameToConfig = new TreeMap<String, CacheProxyConfig.RemoteChacheConfig>();
	//用于在缓存没有命中的情况数据获取部分
	TreeMap<String, ValueGenerator> genCacheValueMap = new TreeMap<String, ValueGenerator>();

	/**
	 * Created and started in every `init`, whatever `cacheCenterType` is; `clearCache` records
	 * each cleared key and type here.
	 */
	RefreshCenterClient cacheCenterClient;
	//管理的连接池
	ArrayList<SockIOPool> memCacheConnectPools = new ArrayList<SockIOPool>();
	//清除缓存的线程
	ClearCacheThread clearCacheThread;

	//使用计数器计算缓存命中率
	TreeMap<String, CacheStat> stats = new TreeMap<String, CacheStat>();
	
	/**
	 * Optional; when set, `doStat` reports every hit and miss here as well as in `stats`.
	 */
	MonitorClient monitorClient = null;
	public MonitorClient getMonitorClient() {
		return monitorClient;
	}

	public void setMonitorClient(MonitorClient monitorClient) {
		this.monitorClient = monitorClient;
	}

	public void setIsLog(boolean isLog) {
		this.isLog = isLog;
	}

	/**
	 * Returns the internal map itself, so later counts appear in it and `reSetStat` empties it.
	 */
	public Map<String, CacheStat> getStat() {
		return stats;
	}

	/**
	 * Synchronized on the same lock as `doStat`, so a reset never interleaves with an increment.
	 */
	public synchronized void reSetStat() {
		stats.clear();
	}

	/**
	 * Creates a `CacheStat` the first time a name is counted; for example, two hits and then one
	 * miss leave total 3 and success 2.
	 */
	private synchronized void doStat(String cacheName, boolean isSuccess) {
		if (monitorClient != null) {
			monitorClient.countCacheCount(cacheName, isSuccess);
		}
		CacheStat stat = stats.get(cacheName);
		if (stat == null) {
			stat = new CacheStat();
		}
		stat.total++;
		if (isSuccess) {
			stat.success++;
		}
		// Needed only for a newly created stat; for an existing one it puts back the same object.
		stats.put(cacheName, stat);
	}

	/**
	 * 初始化cacheXmlFilePath是配置文件路径
	 * 
	 * @param cacheXmlFilePath
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public void init(String cacheXmlFilePath)
			throws ParserConfigurationException, SAXException, IOException {
		// Parsing errors propagate before any cache or pool is created.
		CacheProxyConfig config = new CacheProxyConfig();
		config.loadFromXml(cacheXmlFilePath);
		init(config);
	}

	/**
	 * 用直接的配置对象来初始化
	 * 
	 * @param config
	 */
	public void init(CacheProxyConfig config) {
		// Local caches are built first, so a name that is also configured as remote ends up mapped
		// to the memcached client, whose `put` comes later.
		this.config = config;
		Iterator<?> ite = config.localCaches.keySet().iterator();
		while (ite.hasNext()) {
			String cacheName = (String) ite.next();
			CacheProxyConfig.LocalChacheConfig cacheConfig = config.localCaches.get(cacheName);
			// Uses in-memory LFU eviction with no disk store; the eternal flag, time-to-live and
			// time-to-idle come from the local config, and the remaining options are off or zero.
			Cache cache = new Cache(cacheName, // cacheName
					cacheConfig.getMaxElementsInMemory(), // 內存中最大的元素個數
					MemoryStoreEvictionPolicy.LFU, // evict 的策略
					false, // 是否要本地硬盤緩存
					null, // 本地硬盤緩存的路徑
					cacheConfig.isEternal(), // 是否永不過期
					cacheConfig.getExpireSecond(), // 存活秒數
					cacheConfig.getTimeToIdleSeconds(), // 多等時間沒訪問過緩存失效
					false,
					0,
					null,
					null,
					0,
					0);

			cacheNameToCache.put(cacheName, cache);// 加入Cache的集合中.
			ehCacheLocalManager.addCache(cache);// CacheManager管理Cache
		}

		// Each key of `remoteCaches` is a comma-separated server list; each group gets its own
		// `SockIOPool` and one client shared by all cache names in that group.
		ite = config.remoteCaches.keySet().iterator();
		int i = 0;
		while (ite.hasNext()) {
			String srvGroup = (String) ite.next();
			HashMap<String, CacheProxyConfig.RemoteChacheConfig> configMap = config.remoteCaches.get(srvGroup);
			Set<String> names = configMap.keySet();
			// Pool names follow iteration order, e.g. the first group is `pool_0` and the second
			// `pool_1`; the client below finds its pool by this name.
			String poolName = "pool_" + i;
			i++;
			logger.info("init memcache pool:" + srvGroup);
			String[] serverlist = srvGroup.split(",");
			// get pool instance
			SockIOPool pool = SockIOPool.getInstance(poolName);
			pool.setServers(serverlist);

			// set the number of conns created when pool is initialized
			pool.setInitConn(CacheConstants.initialConnections); // 100
			pool.setHashingAlg(SockIOPool.NEW_COMPAT_HASH);
			pool.setMinConn(CacheConstants.minSpareConnections); // 20 ;
			pool.setMaxConn(CacheConstants.maxSpareConnections); // 300;
			// `maxIdleTime` is 1,800,000 ms, which fits in an int.
			pool.setMaxIdle((int) CacheConstants.maxIdleTime);
			pool.setMaxBusyTime(CacheConstants.maxBusyTime);
			// set the read timeout on a connection.(see socket.setSoTimeout())
			pool.setSocketTO(CacheConstants.socketTimeOut);
			// disable nagle's algorithm
			pool.setNagle(CacheConstants.nagleAlg); // false
			pool.setAliveCheck(CacheConstants.aliveCheck); // true
			// Must follow all the setters, since they configure the pool before it opens its
			// initial connections.
			pool.initialize();
			memCacheConnectPools.add(pool);
			MemCachedClient memCachedClient = new MemCachedClient(poolName);
			Iterator<String> cacheNameIte = names.iterator();
			while (cacheNameIte.hasNext()) {
				String cacheName = cacheNameIte.next();
				cacheNameToCache.put(cacheName, memCachedClient);// 加入Cache的集合中
				remoteNameToConfig.put(cacheName, configMap.get(cacheName));
			}
		}
		// The background `ClearCacheThread` is started only when the type is not
		// `CACHE_CENTER_TYPE_NONE`; the client itself always starts.
		cacheCenterClient = new RefreshCenterClient(config.cacheCenterUrl);
		cacheCenterClient.setConnentSpeed(config.cacheCenterConnectSpeed);
		cacheCenterClient.startUp();
		if (config.cacheCenterType != CacheConstants.CACHE_CENTER_TYPE_NONE) {
			logger.info("config.cacheCenterType != CacheConstants.CACHE_CENTER_TYPE_NONE");
			clearCacheThread = new ClearCacheThread(this);
			clearCacheThread.start();
		}
		logger.info(cacheNameToCache.keySet());
	}

	/**
	 * 设置缓存初始化的方式
	 * 
	 * @param cacheName
	 * @param genCacheValue
	 */
	public void regValueGenerator(String cacheName,
			ValueGenerator genCacheValue) {
		// A later registration for the same name replaces the earlier one. Without a generator,
		// misses yield null and `setCacheValue` throws.
		genCacheValueMap.put(cacheName, genCacheValue);
	}

	/**
	 * 清除缓存并通知缓存中心
	 * 
	 * @param key
	 * @param type
	 *            清除类型,传给缓存中心
	 * @throws Exception
	 */
	public void clearCache(String cacheName, Object key, int type) throws Exception {
		// Removes the key from whichever backend the name uses, then records it with the
		// refresh-center client. Memcached keys are prefixed with the cache name, e.g. cache
		// "user" and key 42 give "user_42".
		Object cache = cacheNameToCache.get(cacheName);
		if (cache == null) {
			throw new NullPointerException("cacheName:" + cacheName + " is not set");
		}
		if (cache instanceof MemCachedClient) {
			MemCachedClient client = (MemCachedClient) cache;
			String memCacheKey = cacheName + "_" + key;
			logger.info("client.delete()" + memCacheKey);
			client.delete(memCacheKey);
		}
		if (cache instanceof Cache) {
			Cache ehCache = (Cache) cache;
			logger.info("ehCache.remove " + key);
			ehCache.remove(key);
		}
		cacheCenterClient.addUpdateData(cacheName, key, type);
	}

	/**
	 * 设置缓存值<br/>
	 * 
	 * @param cacheName
	 * @param key
	 * @param value
	 *            缓存name,key,初始化获得缓存的类
	 */

	@SuppressWarnings("unchecked")
	public void setCacheValue(String cacheName, Object key, Object value) throws Exception {
		// Throws when no generator is registered for the name, even though the value is passed in
		// directly.
		Object cache = cacheNameToCache.get(cacheName);
		if (cache == null) {
			throw new NullPointerException("cacheName:" + cacheName + " is not set");
		}
		ValueGenerator genCacheValue = genCacheValueMap.get(cacheName);
		if (genCacheValue == null) {
			throw new NullPointerException("genCacheValue:" + cacheName + " is not set");
		}
		if (cache instanceof MemCachedClient) {
			MemCachedClient client = (MemCachedClient) cache;
			String memCacheKey = cacheName + "_" + key;
			CacheProxyConfig.RemoteChacheConfig rConfig = remoteNameToConfig.get(cacheName);
			// In JSON mode the value is stored as JSON text, and null becomes
			// `MEMCACHE_NULL_VALUE`, so a later read can tell a cached null from a miss.
			if (rConfig.isUseJSon()) {
				String jStrValue = null;
				if (value != null) {
					JSONObject jObjValue = JSONBeanUtil.beanToJSONObject(value);
					jStrValue = jObjValue.toString();
				} else {
					jStrValue = CacheConstants.MEMCACHE_NULL_VALUE;
				}
				int expireSec = rConfig.getExpireSec();
				// An `expireSec` of 0 stores without an expiry date. Otherwise the long
				// multiplication avoids int overflow: 3,000,000 s times an int 1000 would exceed
				// `Integer.MAX_VALUE`.
				if (expireSec == 0) {
					client.set(memCacheKey, jStrValue);
				} else {
					Date expireTime = new Date(expireSec * 1000L);
					client.set(memCacheKey, jStrValue, expireTime);
				}
			} else {
				if (value == null) {
					value = CacheConstants.MEMCACHE_NULL_VALUE;
				}
				int expireSec = rConfig.getExpireSec();
				boolean result;
				if (expireSec == 0) {
					result = client.set(memCacheKey, value);
				} else {
					Date expireTime = new Date(expireSec * 1000L);
					result = client.set(memCacheKey, value, expireTime);
				}
				// With info logging on, each set costs an extra `get` round trip to read the value
				// back for the log.
				if (logger.isInfoEnabled()) {
					logger.info("-->add to memcache,key:" + memCacheKey
							+ ",val:" + value + ",result:" + result
							+ ",expire sec:" + expireSec
							+ " second.");
					Object obj = client.get(memCacheKey);
					if (obj != null) {
						logger.info("-->then get from memcahe,byte[]-toString() value:" + obj + "-" + obj);
					} else {
						logger.info("-->NOT existed cached value by key:" + memCacheKey);
					}
				}
			}
		}
		// Ehcache stores the value as is, including null, with no marker.
		if (cache instanceof Cache) {
			Cache ehCache = (Cache) cache;
			ehCache.put(new Element(key, value));
		}

	}

	/**
	 * 在缓存中获取一组结果<br/>
	 * 结果为HashMap类型，key为参数keys中的值，value为值<br/>
	 * 
	 * @param cacheName
	 *            cacheName可以在xml中配置
	 * @param keys
	 *            要获取的key集合, 缓存名也是在配置文件中设置好的
	 * @return
	 * @throws Exception 
	 */
	public HashMap<Object, Object> getCacheValues(String cacheName, Collection keys) throws Exception {
		Object cache = cacheNameToCache.get(cacheName);
		if (cache == null) {
			throw new NullPointerException("cacheName:" + cacheName + " is not set");
		}
		ValueGenerator genCacheValue = genCacheValueMap.get(cacheName);
		if (cache instanceof MemCachedClient) {
			MemCachedClient client = (MemCachedClient) cache;
			Iterator<?> keyIte = keys.iterator();
			// Three parallel views of each key: its string form, the prefixed remote key, and a
			// map from the string back to the original object. Keys with equal `toString`, such as
			// `Integer` 1 and "1", collapse to the last one.
			String[] strKeys = new String[keys.size()];
			String[] strRemoteKeys = new String[keys.size()];
			HashMap<String, Object> strToKey = new HashMap<String, Object>();
			int i = 0;
			while (keyIte.hasNext()) {
				Object key = keyIte.next();
				strKeys[i] = key.toString();
				strToKey.put(strKeys[i], key);
				strRemoteKeys[i] = cacheName + "_" + key.toString();
				i++;
			}
			// A single `getMulti` round trip; any remote key absent from the returned map is
			// treated as a miss.
			Map remoteResultMap = client.getMulti(strRemoteKeys);

			Set<String> remoteRetKeys = new HashSet<String>();
			remoteRetKeys.addAll(remoteResultMap.keySet());
			CacheProxyConfig.RemoteChacheConfig rConfig = remoteNameToConfig.get(cacheName);
			HashMap<Object, Object> resultMap = new HashMap<Object, Object>();
			HashSet<String> notContainedKeys = new HashSet<String>();
			for (i = 0; i < strRemoteKeys.length; i++) {
				// When `isNotCache` is set, every key takes the miss path, so values are always
				// regenerated and rewritten.
				if (remoteRetKeys.contains(strRemoteKeys[i])
						&& !rConfig.isNotCache()) {
					doStat(cacheName, true);
					Object cachedValue = remoteResultMap.get(strRemoteKeys[i]);
					// Both the null marker and a null value count as a hit and appear in the
					// result with a null value.
					if (cachedValue != null && !cachedValue.equals(CacheConstants.MEMCACHE_NULL_VALUE)) {
						try {
							if (rConfig.isUseJSon()) {
								JSONObject jObjValue = (JSONObject)JSONValue.parse((String) cachedValue);
								resultMap.put(strToKey.get(strKeys[i]), JSONBeanUtil.JSONObjectToBean(jObjValue));
							} else {
								resultMap.put(strToKey.get(strKeys[i]), cachedValue);
							}
						} catch (Exception ex) {
							logger.error("", ex);
							notContainedKeys.add(strKeys[i]);
						} 
					} else {
						resultMap.put(strToKey.get(strKeys[i]), null);
					}
				} else {
					notContainedKeys.add(strKeys[i]);
				}
			}
			// One miss is counted per missing key, then the generator is asked once for all of
			// them. Its result map is read by the string form of each key.
			if (notContainedKeys.size() > 0) {
				i = 0;
				while (i < notContainedKeys.size()) {
					doStat(cacheName, false);
					i++;
				}
				Map newValues=null;
				if(genCacheValue!=null)
					newValues = genCacheValue.GenValueMap(cacheName, notContainedKeys);
				Iterator it = notContainedKeys.iterator();
				while (it.hasNext()) {
					String nowKey = (String) it.next();
					// A key the generator leaves out, or a missing generator, yields null, which
					// is stored as the null marker.
					Object nowValue = newValues != null ? newValues.get(nowKey) : null;
					resultMap.put(strToKey.get(nowKey), nowValue);
					if (rConfig.isUseJSon()) {
						String jStrValue = null;
						if (nowValue != null) {
							JSONObject jObjValue = JSONBeanUtil
							.beanToJSONObject(nowValue);
							jStrValue = jObjValue.toString();
						} else {
							jStrValue = CacheConstants.MEMCACHE_NULL_VALUE;
						}
						int expireSec = rConfig.getExpireSec();
						if (expireSec == 0) {
							client.set(cacheName + "_" + nowKey, jStrValue);
						} else {
							Date expireTime = new Date(expireSec * 1000L);
							client.set(cacheName + "_" + nowKey, jStrValue, expireTime);
						}
					} else {
						Object setValue = nowValue;
						if (setValue == null) {
							setValue = CacheConstants.MEMCACHE_NULL_VALUE;
						}
						int expireSec = rConfig.getExpireSec();
						if (expireSec == 0) {
							client.set(cacheName + "_" + nowKey, setValue);
						} else {
							Date expireTime = new Date(expireSec * 1000L);
							client.set(cacheName + "_" + nowKey, setValue, expireTime);
						}
					}
				}
				return resultMap;
			} else {
				return resultMap;
			}
		} else if (cache instanceof Cache) {
			Cache ehCache = (Cache) cache;
			// The local path calls `GenValue` once per missing key instead of `GenValueMap`. It
			// also leaves null values out of the result, whereas the remote path keeps them as
			// null entries.
			CacheProxyConfig.LocalChacheConfig localConfig = config.localCaches.get(cacheName);
			HashMap<Object, Object> values = new HashMap<Object, Object>();
			Iterator ite = keys.iterator();
			while (ite.hasNext()) {
				Object key = ite.next();
				Element elValue = ehCache.get(key);
				Object value = null;
				if (!localConfig.isNotCache() && (elValue != null)) {// 有配置，且不为空，直接使用缓存
					doStat(cacheName, true);
					value = elValue.getObjectValue();
				} else {// 无配置 或者 缓存中为空
					Object newValue = null;
					if (genCacheValue != null) {
						newValue = genCacheValue.GenValue(cacheName, key);
					}
					// A null result is still stored, so the next lookup finds an element, counts a
					// hit and yields null.
					ehCache.put(new Element(key, newValue));
					doStat(cacheName, false);
					value = newValue;
				}
				if (value != null) {
					values.put(key, value);
				}
			}
			return values;
		}else{
			// Reached only if the name maps to neither backend type.
			return null;
		}
	}

	/**
	 * 在缓存中获取一个结果<br/>
	 * 
	 * @param cacheName
	 *            cacheName可以在xml中配置
	 * @param key
	 *            key, 缓存名也是在配置文件中设置好的
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public Object getCacheValue(String cacheName, Object key) throws Exception {
		Object cache = cacheNameToCache.get(cacheName);
		if (cache == null) {
			throw new NullPointerException("cacheName:" + cacheName + " is not set");
		}
		ValueGenerator genCacheValue = genCacheValueMap.get(cacheName);
		if (cache instanceof MemCachedClient) {
			MemCachedClient client = (MemCachedClient) cache;
			String memCacheKey = cacheName + "_" + key;
			// Memcached is read even when `isNotCache` is set, but the value is then ignored.
			Object value = client.get(memCacheKey);

			CacheProxyConfig.RemoteChacheConfig rConfig = remoteNameToConfig.get(cacheName);
			// A null from the client is a miss; a stored null marker is a hit that returns null.
			if (rConfig.isNotCache() || value == null) {
				Object newValue = null;
				if (genCacheValue != null) {
					newValue = genCacheValue.GenValue(cacheName, key);
				}
				if (rConfig.isUseJSon()) {
					String jStrValue = null;
					if (newValue != null) {
						JSONObject jObjValue = JSONBeanUtil
								.beanToJSONObject(newValue);
						jStrValue = jObjValue.toString();
					} else {
						jStrValue = CacheConstants.MEMCACHE_NULL_VALUE;
					}
					int expireSec = rConfig.getExpireSec();
					if (expireSec == 0) {
						client.set(memCacheKey, jStrValue);
					} else {
						Date expireTime = new Date(expireSec * 1000L);
						client.set(memCacheKey, jStrValue, expireTime);
					}
				} else {
					Object setValue = newValue;
					if (setValue == null) {
						setValue = CacheConstants.MEMCACHE_NULL_VALUE;
					}
					int expireSec = rConfig.getExpireSec();
					if (expireSec == 0) {
						client.set(memCacheKey, setValue);
					} else {
						Date expireTime = new Date(expireSec * 1000L);
						client.set(memCacheKey, setValue, expireTime);
					}
				}
				// The stat is counted before logging, so `stats.get(cacheName)` is non-null in the
				// log line.
				doStat(cacheName, false);
				if (isLog && logger.isInfoEnabled()) {
					logger.info("get data from MEMCACHED, key: " + memCacheKey
							+ ",  hits/total: " + stats.get(cacheName).getSuccess() + "/"
							+ stats.get(cacheName).getTotal());
				}
				return newValue;
			} else {
				doStat(cacheName, true);
				if (isLog && logger.isInfoEnabled()) {
					logger.info("get data from MEMCACHED, key: " + memCacheKey
							+ ",  hits/total: " + stats.get(cacheName).getSuccess() + "/"
							+ stats.get(cacheName).getTotal());
				}
				// The null marker is turned back into null here.
				if (value.equals(CacheConstants.MEMCACHE_NULL_VALUE)) {
					return null;
				} else {
					try {
						if (!rConfig.isUseJSon()) {
							return value;
						} else {
							JSONObject jObjValue = (JSONObject) JSONValue
									.parse((String) value);
							return JSONBeanUtil.JSONObjectToBean(jObjValue);
						}
					} catch(Exception ex) {
						// If JSON parsing or conversion fails, the raw cached string is returned
						// instead of throwing.
						logger.error(ex);
						return value;
					}
				}
			}
		} else if (cache instanceof Cache) {
			CacheProxyConfig.LocalChacheConfig localConfig = config.localCaches.get(cacheName);
			Cache ehCache = (Cache) cache;
			Element elValue = ehCache.get(key);
			// `isNotCache` forces regeneration even when an element is present, and the fresh
			// value replaces it.
			if (!localConfig.isNotCache() && (elValue != null)) {// 有配置，且不为空，直接使用缓存
				doStat(cacheName, true);
				if (isLog && logger.isInfoEnabled()) {
					logger.info("get data " + elValue.getObjectValue()
							+ " from EHCACHE, key: " + cacheName + ":"
							+ key.toString() + ",  hits/total: " + stats.get(cacheName).getSuccess() + "/"
							+ stats.get(cacheName).getTotal());
				}
				return elValue.getObjectValue();
			}else{// 无配置   或者    缓存中为空
				
				Object newValue = null;
				if (genCacheValue != null) {
					newValue = genCacheValue.GenValue(cacheName, key);
				}
				ehCache.put(new Element(key, newValue));
				doStat(cacheName, false);
				if (isLog && logger.isInfoEnabled()) {
					logger.info("get data " + newValue + " from EHCACHE, key: "
							+ cacheName + ":" + key.toString() + ",  hits/total: "
					+ stats.get(cacheName).getSuccess() + "/" + stats.get(cacheName).getTotal());
				}
				return newValue;
			}
		} else {
			return null;
		}
	}

	/**
	 * 结束
	 */
	public void shutdown() {
		// The nested `finally` blocks stop the refresh-center client and the clear thread even if
		// the Ehcache shutdown throws. The pool loop runs only when none of those calls throws.
		try {
			ehCacheLocalManager.shutdown();
		} finally {
			try {
				cacheCenterClient.shutdown();
			} finally {
				if (clearCacheThread != null) {
					clearCacheThread.shutdown();
				}
			}
		}
		// Each pool is shut down separately, so one failing pool is logged and the rest still
		// close.
		for (int i = 0; i < memCacheConnectPools.size(); i++) {
			try {
				SockIOPool pool = memCacheConnectPools.get(i);
				pool.shutDown();
			} catch (Exception ex) {
				logger.error("", ex);
			}
		}
	}
	
	//清除指定缓存中的一组key
	void doClearCache(String cacheName, Set<Object> keys) {
		// An empty set returns before the name lookup, so an unknown name with no keys does not
		// throw. Unlike `clearCache`, nothing is recorded with the refresh-center client.
		if (keys.size() == 0) {
			return;
		}
		Object cache = cacheNameToCache.get(cacheName);
		if (cache == null) {
			throw new NullPointerException("cacheName:" + cacheName + " is not set");
		}
		if (cache instanceof MemCachedClient) {
			MemCachedClient client = (MemCachedClient) cache;
			Iterator<Object> keyIte = keys.iterator();
			while (keyIte.hasNext()) {
				Object key = keyIte.next();
				String memCacheKey = cacheName + "_" + key;
				client.delete(memCacheKey);
			}
		}
		if (cache instanceof Cache) {
			Cache ehCache = (Cache) cache;
			Iterator<Object> keyIte = keys.iterator();
			while (keyIte.hasNext()) {
				Object key = keyIte.next();
				ehCache.remove(key);
			}
		}
	}

	/**
	 * Returns the internal map itself; changes to it alter which backend each name uses.
	 */
	public TreeMap<String, Object> getCacheNameToCache() {
		return cacheNameToCache;
	}

	/**
	 * Returns the internal map itself, shared with every remote get and set.
	 */
	public TreeMap<String, CacheProxyConfig.RemoteChacheConfig> getRemoteNameToConfig() {
		return remoteNameToConfig;
	}
}
