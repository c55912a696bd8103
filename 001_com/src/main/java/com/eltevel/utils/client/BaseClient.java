/*
 * Manages memcached clients for named pools, configured from a properties text fetched from a URL,
 * and keeps them in step with that text as it changes. The constructor loads the properties, runs
 * the subclass safeCheck, and schedules a daemon task that every 定时CRON seconds reloads the text
 * and, when a report address is set, sends collected statistics. A pool is served either by the
 * Whalin client over a SockIOPool, read from memcache.<pool>.* keys, or by an xmemcached client,
 * read from xmemcache.<pool>.* keys. Each reload compares the old and new properties before
 * swapping them in: changed classic pools are marked and rebuilt by the scheduled task, while
 * xmemcached pools are adjusted in place or rebuilt at once. Clients are created lazily on first
 * request and cached in concurrent maps that the reload and report code also read.
 */
package com.eltevel.utils.client;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;
import com.eltevel.utils.error.report.XmemcachedErrorHandler;
import com.eltevel.utils.lang.StringUtil;
import com.eltevel.utils.lang.StrUtils;
import com.eltevel.utils.thread.MyThreadFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.transcoders.Transcoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class BaseClient {
	private final static Logger logger = org.apache.log4j.Logger.getLogger(BaseClient.class);

	/**
	 * Prefix of keys for classic pools, so a key looks like memcache.<pool>.<setting>.
	 */
	private static final String PROP_KEY_PRE = "memcache.";
	
	/**
	 * Prefix of keys for xmemcached pools; a pool is served by xmemcached only when its
	 * xmemcache.<pool>.servers key is non-empty.
	 */
	private static final String PROP_KEY_PRE_X = "xmemcache.";

	private String propAddr;
	
	private String reportAddr;

	/**
	 * Current properties; null until the first successful load, and replaced as a whole by
	 * loadProps rather than edited.
	 */
	private Properties props;
	
	/**
	 * Classic clients keyed by pool name; only pools in this map are checked for changed settings
	 * on reload.
	 */
	private Map<String, MemCachedClient> memcacheClients = new ConcurrentHashMap<String, MemCachedClient>();
	
	private boolean isNeedReinitialize = true;

	/**
	 * Digest of the last loaded text, so an unchanged text is skipped without parsing.
	 */
	private String propsMD5;
	
	private String serviceName = "";
	
	private String version = "";
	
	/**
	 * Both the initial delay and the period, in seconds, of the scheduled reload and report task.
	 */
	private static final long 定时CRON = 60L;
	
	/**
	 * Resolved once when the class loads; empty if the local host name cannot be resolved.
	 */
	private static final String hostName = getHostName();
	
	protected String versionFileName;
	
	/**
	 * Pools flagged by loadProps as having changed settings; checkPropAddr rebuilds them and then
	 * starts a new empty set.
	 */
	private Set<String> needReinitializeSockIOPools = new HashSet<String>();
	
	/**
	 * Error statistics handlers per xmemcached pool, filled in initMemcacheX and read by
	 * collectReport.
	 */
	private Map<String,XmemcachedErrorHandler> memcachedErrorHandlers =new ConcurrentHashMap<String,XmemcachedErrorHandler>();
	
	private Map<String,XmemCachedOperHandler> memcachedOperHandlers =new ConcurrentHashMap<String,XmemCachedOperHandler>();
	
	private HTTPStatisticsHandler httpStatisticsHandler;
	
	private boolean retry = false;
	
	/**
	 * Set by the first successful loadProps; it ends the retry loop and makes setPropAddr return
	 * at once.
	 */
	private boolean inited =false;
	
	private String app;

	public BaseClient(String addr) {
		try {
			// setPropAddr catches its own errors, so a failed first load shows up on the next step
			// instead.
			setPropAddr(addr);
		} catch (Throwable e) {
			throw new RuntimeException("load properties failed: "+StrUtils.ex2Str(e));
		}
		
		try {
			// If the first load failed, props is still null and this call throws, which ends
			// construction with the exception below.
			this.reportAddr = getPropValue("reportAddr");
		} catch (Throwable e) {
			throw new RuntimeException("load reportAddr failed: "+StrUtils.ex2Str(e));
		}

		if(!safeCheck()){
			logger.error("safe check failed!");
			throw new RuntimeException("safe check failed: "+addr);
		}

		// The same task both reloads the properties and, only when a report address was
		// configured, sends the collected statistics.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				checkPropAddr();
				if (StringUtils.isNotBlank(reportAddr)) {
					collectReport();
				}
			}
			
		}, "memcached-checkProp");
		thread.setDaemon(true);
		
		MyThreadFactory daemonFactory = new MyThreadFactory("memcached-checkProp");
		daemonFactory.setDaemon(true);
		// The executor runs the task at a fixed rate on a daemon thread, so it keeps running for
		// the life of the process without holding it open.
		Executors.newSingleThreadScheduledExecutor(daemonFactory).scheduleAtFixedRate(thread, 定时CRON, 定时CRON, TimeUnit.SECONDS);
	}

	public BaseClient(String addr ,String serviceName ,String version){
		this(addr);
		this.serviceName = serviceName;
		this.version = version;
		// HTTP statistics are kept only when a service name is given and the httpStatistics
		// property is exactly "true".
		if(StringUtils.isNotEmpty(serviceName) && isNeedHTTPStatistics()){
			httpStatisticsHandler = new HTTPStatisticsHandler(serviceName);
		}
	}
	
	public BaseClient(String addr ,String serviceName){
		this(addr);
		this.serviceName = serviceName;
	}

	private void setPropAddr(final String addr) {
		try {
			// Once a load has succeeded, the address is never changed again.
			if(inited){
				return ;			
			}
			this.propAddr = addr;
			loadProps(addr);
		} catch (Throwable e) {
			logger.error(StrUtils.ex2Str(e));
		}
		// With retry on, a daemon thread tries the load again every 5 seconds until one succeeds;
		// an interrupt during the sleep re-sets the flag so the loop ends after one more attempt.
		if(retry){			
			Thread thread = new Thread(){
				public void run(){
					while(!isInterrupted() && !inited){
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							this.interrupt();
						}
						try {
							loadProps(addr);
						} catch (Throwable e) {
							logger.error(StrUtils.ex2Str(e));
						}
					}
					if(logger.isInfoEnabled()){
						logger.info("finished load property from:"+BaseClient.this.propAddr);
					}
				}
			};
			thread.setDaemon(true);
			thread.start();
		}

	}
	
	private static String getHostName(){
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
		}
		return "";
	}

	private void checkPropAddr() {
		try {
			// loadProps returns true only when a new, non-empty text was applied; on any other
			// result nothing is rebuilt.
			isNeedReinitialize = loadProps(propAddr);
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
		}

		if (!isNeedReinitialize) {
			return;
		}

		try {
			if (logger.isInfoEnabled()) {
				logger.info("----------------- change memcache start --------------------");
			}
			// Only classic pools that already have a client and were flagged by loadProps are
			// rebuilt.
			for (Iterator<String> iterator = memcacheClients.keySet().iterator(); iterator.hasNext();) {
				String poolName = iterator.next();
				if (!needReinitializeSockIOPools.contains(poolName)) {
					continue;
				}
				logger.error("changing pool: " + poolName + " finish!");
				// initSockIOPool reads this.props, which loadProps has already replaced, so the
				// pool gets the new settings before it is shut down and started again.
				SockIOPool pool = initSockIOPool(poolName);
				pool.shutDown();
				pool.initialize();
				loggerPoolInfo(pool, poolName);
			}
			// Flags are cleared only after all flagged pools were handled; a failure part way
			// through leaves them set until the next change.
			needReinitializeSockIOPools = new HashSet<String>(memcacheClients.size());

			if (logger.isInfoEnabled()) {
				logger.info("----------------- change memcache end ----------------------");
			}
		} catch (Throwable e) {
			logger.error(StrUtils.ex2Str(e));		
		}

		isNeedReinitialize = false;

	}

	private void collectReport() {
		// The report is named after the app when one is set, otherwise after the host name.
		ReportSummary summary = new ReportSummary(StringUtils.isNotBlank(app)?app :hostName);
		if(MapUtils.isNotEmpty(memcachedOperHandlers)){
			for (XmemCachedOperHandler xmemcachedException : memcachedOperHandlers.values()) {
				List<StatisticsReport> statistics = xmemcachedException.getStatistics();
				for (StatisticsReport statisticsReport : statistics) {
					loggerReportInfo(statisticsReport);
				}
				// Operation statistics from every xmemcached pool go into one list, and error
				// statistics into another below.
				summary.getMemcachedCallReports().addAll(statistics);
			}
		}
		if(MapUtils.isNotEmpty(memcachedErrorHandlers)){
			for (XmemcachedErrorHandler xmemcachedException : memcachedErrorHandlers.values()) {
				List<StatisticsReport> statistics = xmemcachedException.getStatistics();
				for (StatisticsReport statisticsReport : statistics) {
					loggerReportInfo(statisticsReport);
				}
				summary.getMemcachedErrorReport().addAll(statistics);
			}
		}
		if(httpStatisticsHandler!=null){
			summary.setHttpErrorReport(httpStatisticsHandler.getErrorStatistics());
			summary.setHttpCallReport(httpStatisticsHandler.getCallStatistics());
		}
		summary.setAppHostAddr(hostName);
		summary.setAppName(StringUtils.isNotBlank(app)?app :hostName);
		summary.setServiceName(serviceName);
		summary.setVersion(version);
		ReportServerClient.sendReport(reportAddr, summary);

	}

	/**
	 * 
	 * 读属性文件
	 * 
	 */
	private boolean loadProps(String url) {
		// Returns true only when the text is non-blank, its digest differs from the last applied
		// one, and it parses to at least one property; in every other case, including any error,
		// the current props stay as they are.
		if (logger.isInfoEnabled()) {
			logger.info("start to load props from :" + url);
		}
		
		try {
			String content = HTTPLongClient.getUrlContent(url, true, "UTF-8");
			if (StringUtils.isBlank(content)) {
				return false;
			}

			// The digest is stored only after a successful apply, so a text that failed part way
			// is tried again on the next run.
			String md5 = StringUtil.encode(content);

			if (StringUtils.isNotBlank(this.propsMD5) && this.propsMD5.equals(md5)) {
				return false;
			}

			Properties tempProps = new Properties();

			InputStream is = IOUtils.toInputStream(content);

			tempProps.load(is);

			if (MapUtils.isEmpty(tempProps)) {
				return false;
			}

			// The comparisons below read this.props as the old settings, so this.props must not be
			// replaced until they are done.
			for (String poolName : this.memcacheClients.keySet()) {
				boolean needReinitialize = isNeedReinitializeSockIOPool(poolName, tempProps);
				if (needReinitialize) {
					needReinitializeSockIOPools.add(poolName);
				}
			}
			// Each known adapter pool gets its xmemcached settings applied here, while the new
			// text is still separate from this.props.
			for (String poolName : memcacheClientsAdapter.keySet()) {
				xmemcachedDynaLoadProps(poolName, tempProps);
			}
			this.props = tempProps;
			this.propsMD5 = md5;
			// Marking the load as done stops any retry thread started by setPropAddr.
			inited = true;
			return true;
		} catch (Throwable e) {
			logger.error(StrUtils.ex2Str(e));
		}

		return false;
	}

	private boolean isNeedReinitializeSockIOPool(String poolName, Properties tempProps) {
		// The nine classic pool settings are joined, with the same defaults as initSockIOPool,
		// into one string for the old and for the new properties; for example, servers "a:11211"
		// with every number missing gives "a:11211102030 40null600 1null" without spaces, and any
		// difference in a setting makes the two strings differ.
		String current = getMemcacheProp(poolName, "servers") + getMemcacheIntProp(poolName, "initConn", 10) + getMemcacheIntProp(poolName, "minConn", 20) + getMemcacheIntProp(poolName, "maxConn", 30) + getMemcacheIntProp(poolName, "maintSleep", 40)
				+ getMemcacheProp(poolName, "nagle") + getMemcacheIntProp(poolName, "socketTO", 600) + getMemcacheIntProp(poolName, "hashingAlg", 1) + getMemcacheProp(poolName, "weights");

		String pool = getMemcacheProp(tempProps, poolName, "servers") + getMemcacheIntProp(tempProps, poolName, "initConn", 10) + getMemcacheIntProp(tempProps, poolName, "minConn", 20)
				+ getMemcacheIntProp(tempProps, poolName, "maxConn", 30) + getMemcacheIntProp(tempProps, poolName, "maintSleep", 40) + getMemcacheProp(tempProps, poolName, "nagle") + getMemcacheIntProp(tempProps, poolName, "socketTO", 600) + getMemcacheIntProp(tempProps, poolName, "hashingAlg", 1)
				+ getMemcacheProp(tempProps, poolName, "weights");

		return !current.equals(pool);
	}

	public abstract boolean safeCheck();

	/**
	 * 使用由servers,weights组成的映射关系，初始化socket连接池。
	 * 
	 * @param poolName
	 */
	private final SockIOPool initSockIOPool(String poolName) {
		// The pool is looked up by name, so calling this again for a pool reconfigures the same
		// instance; the servers key must be present, as its value is split without a null check.
		SockIOPool pool = SockIOPool.getInstance(poolName);
		
		String _servers = getMemcacheProp(poolName, "servers");
		int _initConn = getMemcacheIntProp(poolName, "initConn", 10);
		int _minConn = getMemcacheIntProp(poolName, "minConn", 20);
		int _maxConn = getMemcacheIntProp(poolName, "maxConn", 30);
		int _maintSleep = getMemcacheIntProp(poolName, "maintSleep", 40);
		String _nagle = getMemcacheProp(poolName, "nagle");
		int _socketTO = getMemcacheIntProp(poolName, "socketTO", 600);
		int _hashingAlg = getMemcacheIntProp(poolName, "hashingAlg", 1);
		String _weights = getMemcacheProp(poolName, "weights");
		String[] servers = _servers.split(",");
		pool.setServers(servers);
		pool.setInitConn(_initConn);
		pool.setMinConn(_minConn);
		pool.setMaxConn(_maxConn);
		pool.setMaintSleep(_maintSleep);
		pool.setNagle(Boolean.valueOf(_nagle));
		pool.setSocketTO(_socketTO);
		// The connect timeout is fixed at 100 and is not read from the properties.
		pool.setSocketConnectTO(100);
		pool.setHashingAlg(_hashingAlg);
		if (_weights != null) {
			String[] weightsStr = _weights.split(",");
			Integer[] weights = new Integer[weightsStr.length];
			// Weights are trimmed and parsed in the order of the servers list; a value that is not
			// a number throws NumberFormatException.
			for (int i = 0; i < weightsStr.length; i++)
				weights[i] = Integer.valueOf(weightsStr[i].trim());
			pool.setWeights(weights);
		}
		pool.setFailover(true);
		pool.setAliveCheck(true);
		this.loggerPoolInfo(pool, poolName);
		return pool;
	}

	private final MemCachedClient initMemcache(String poolName) {
		SockIOPool pool = initSockIOPool(poolName);

		// The pool is started before the client is made, as the client works through the pool of
		// the same name.
		pool.initialize();

		MemCachedClient memcachedClient = new MemCachedClient(poolName);
		memcachedClient.setPrimitiveAsString(Boolean.valueOf(getMemcacheProp(poolName, "primitiveAsString")));

		// Registering the client is what makes later reloads check this pool for changed settings.
		memcacheClients.put(poolName, memcachedClient);

		return memcachedClient;
	}

	protected MemCachedClient getMemCacheClient(String poolName) {
		// Double-checked creation: the unlocked read is served by the concurrent map, and the
		// second read under the lock keeps two threads from building the same pool.
		MemCachedClient memClient = memcacheClients.get(poolName);
		if (memClient == null) {
			synchronized (this) {
				memClient = memcacheClients.get(poolName);
				if (memClient == null) {
					memClient = initMemcache(poolName);
				}
			}
		}

		return memClient;
	}

	private int getMemcacheIntProp(String poolName, String key, int defaultValue) {
		String _value = getMemcacheProp(props, poolName, key);
		if (_value == null) {
			return defaultValue;
		}

		// The value is not trimmed, so " 10" or an empty value throws NumberFormatException here
		// instead of using the default.
		return Integer.valueOf(_value);
	}
	
	private int getMemcacheIntPropX(String poolName, String key, int defaultValue) {
		String _value = getMemcachePropX(props, poolName, key);
		if (_value == null) {
			return defaultValue;
		}

		return Integer.valueOf(_value);
	}

	private int getMemcacheIntProp(Properties properties, String poolName, String key, int defaultValue) {
		String _value = getMemcacheProp(properties, poolName, key);
		if (_value == null) {
			return defaultValue;
		}

		return Integer.valueOf(_value);
	}
	
	private int getMemcacheIntPropX(Properties properties, String poolName, String key, int defaultValue) {
		String _value = getMemcachePropX(properties, poolName, key);
		if (_value == null) {
			return defaultValue;
		}

		return Integer.valueOf(_value);
	}

	private String getMemcacheProp(String poolName, String key) {
		return getMemcacheProp(props, poolName, key);
	}
	
	private String getMemcachePropX(String poolName, String key) {
		return getMemcachePropX(props, poolName, key);
	}

	private String getMemcacheProp(Properties properties, String poolName, String key) {
		// For example, pool "user" and key "servers" give the key memcache.user.servers.
		String propKey = PROP_KEY_PRE + poolName + "." + key;
		return properties.getProperty(propKey);
	}
	
	private String getMemcachePropX(Properties properties, String poolName, String key) {
		String propKey = PROP_KEY_PRE_X + poolName + "." + key;
		return properties.getProperty(propKey);
	}

	public String getPropAddr() {
		return propAddr;
	}

	protected String getPropValue(String key) {
		// Throws if called before any properties were loaded, as props is still null then.
		return props.getProperty(key);
	}

	protected String getPropValue(String key, String defaultValue) {
		String value = props.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	protected int getIntPropValue(String key, int defaultValue) {
		Object value = props.get(key);
		if (value == null) {
			return defaultValue;
		}
		int iValue = defaultValue;
		try {
			// A value that is not a whole number, such as "abc", falls back to the default instead
			// of throwing.
			iValue = Integer.valueOf(String.valueOf(value));
		} catch (Exception e) {
			return defaultValue;
		}
		return iValue;
	}

	private void loggerReportInfo(StatisticsReport errorReport) {
		// All output is at debug level, so this costs nothing unless debug logging is on.
		if (logger.isDebugEnabled()) {
			logger.debug("name               :" + ClassUtils.getShortClassName(errorReport.getClass()));
			logger.debug("host               :" + hostName +(StringUtils.isNotBlank(getApp())?("_"+getApp()):""));
			logger.debug("statisticsName     :" + errorReport.getStatisticsName());
			logger.debug("remoteAddr         :" + errorReport.getRemoteAddr());
			logger.debug("counter            :" + errorReport.getCounter());
			logger.debug("\r\n");
		}
	}

	private void loggerPoolInfo(SockIOPool pool, String poolName) {
		if (logger.isInfoEnabled()) {
			logger.info("MemCached Pool init Infomations:" + poolName);
			logger.info("servers          :" + arrToString(pool.getServers()));
			logger.info("weights          :" + arrToString(pool.getWeights()));
			logger.info("initConn         :" + pool.getInitConn());
			logger.info("minConn          :" + pool.getMinConn());
			logger.info("maxConn          :" + pool.getMaxConn());
			logger.info("maintSleep       :" + pool.getMaintSleep());
			logger.info("nagle            :" + pool.getNagle());
			logger.info("socketTO         :" + pool.getSocketTO());
			logger.info("socketConnectTO         :" + pool.getSocketConnectTO());
			logger.info("hashingAlg       :" + pool.getHashingAlg());

			logger.info("primitiveAsString:" + Boolean.valueOf(getMemcacheProp(poolName, "primitiveAsString")));
			logger.info("\r\n");
		}
	}

	private String arrToString(Object[] arr) {
		if (arr == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		// Each element is followed by a comma and the last comma is removed, so [a, b] gives "a,b"
		// and an empty array gives "".
		for (Object o : arr) {
			sb.append(String.valueOf(o));
			sb.append(",");
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	
	public String getVersionFileName() {
		return versionFileName;
	}

	public void setVersionFileName(String versionFileName) {
		this.versionFileName = versionFileName;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}
	
	public boolean isNeedHTTPStatistics(){
		// Only the exact string "true" turns statistics on; "TRUE" or " true" do not.
		return "true".equals(getPropValue("httpStatistics"));
	}
	
	public HTTPLongClientEx newInstanceHTTPLongClient(int queryTimeout){
		// The new client keeps statistics only when the property is on and a service name was
		// given.
		return HTTPLongClientEx.newInstance(queryTimeout ,isNeedHTTPStatistics() && StringUtils.isNotEmpty(serviceName),serviceName);
	}
	
	/**
	 * Adapters keyed by pool name; loadProps walks its keys to apply xmemcached changes on each
	 * reload.
	 */
	private Map<String,MemcachedClientAdapter> memcacheClientsAdapter = new ConcurrentHashMap<String,MemcachedClientAdapter>();
	
	protected MemcachedClientAdapter getMemCacheClientAdapter(String poolName) {
		// Same double-checked creation as getMemCacheClient, guarded by the same lock on this.
		MemcachedClientAdapter memClient = memcacheClientsAdapter.get(poolName);
		if (memClient == null) {
			synchronized (this) {
				memClient = memcacheClientsAdapter.get(poolName);
				if (memClient == null) {
					memClient = initMemcacheAdapter(poolName);
					memcacheClientsAdapter.put(poolName, memClient);
				}
			}
		}
		return memClient;
	}
	
	private MemcachedClientAdapter initMemcacheAdapter(String poolName){
		MemcachedClientAdapter adapter = null;
		// A pool without xmemcache servers falls back to the classic client, which is then also
		// registered for classic reloads.
		if(StringUtils.isEmpty(getMemcachePropX(poolName, "servers"))){
			adapter = new OmemcachedClientAdapterImpl(initMemcache(poolName));
		}else{
			adapter = initMemcacheX(poolName);
		}
		return adapter;
	}
		
	private final MemcachedClientAdapter initMemcacheX(String poolName) {
		MemcachedClientBuilder memcachedClientBuilder = getMemcachedClientBuilder(poolName);
		MemcachedClient build = null ;

		try {
			// If building fails, the error is logged and the adapter holds a null client;
			// xmemcachedDynaLoadProps then skips that pool on reload.
			build = memcachedClientBuilder.build();
			build.setPrimitiveAsString(Boolean.valueOf(getMemcachePropX(poolName, "primitiveAsString")));
		} catch (IOException e) {
			logger.error(">>>>>>>>>>>>>>>>>BaseClientX initMemcache , the error is the : " ,e );
		}
		
		XmemcachedClientAdapterImpl adapterImpl = new XmemcachedClientAdapterImpl(build);
		adapterImpl.setMemName(poolName);
		
		// The adapter is registered here, so a rebuild from xmemcachedDynaLoadProps replaces the
		// old entry right away.
		memcacheClientsAdapter.put(poolName , adapterImpl);

		String _servers = getMemcachePropX(poolName, "servers");
		String memStatistics = getPropValue("memStatistics");
		// Statistics are collected only with a report address and memStatistics exactly "true",
		// and the handlers count only get commands.
		if(StringUtils.isNotBlank(reportAddr) && "true".equals(memStatistics)){
			XmemcachedErrorHandler xmemcachedErrorHandler = new XmemcachedErrorHandler();
			xmemcachedErrorHandler.setRemoteAddr(_servers);
			xmemcachedErrorHandler.addNeedStatMemCmds(MemCmd._get);
			xmemcachedErrorHandler.setMemName(poolName);
			adapterImpl.setErrorHandler(xmemcachedErrorHandler);
			// Putting the handlers in these maps is what makes collectReport include this pool.
			memcachedErrorHandlers.put(poolName, xmemcachedErrorHandler);
			
			XmemCachedOperHandler operHandler = new XmemCachedOperHandler();
			operHandler.addNeedStatMemCmds(MemCmd._get);
			operHandler.setMemName(poolName);
			adapterImpl.setOperHandler(operHandler);
			memcachedOperHandlers.put(poolName, operHandler);
		}
		
		return adapterImpl;
	}
	
	private final MemcachedClientBuilder getMemcachedClientBuilder(String poolName){
		String _servers = getMemcachePropX(poolName, "servers");
		// Returns null when no xmemcache servers are set; initMemcacheAdapter calls the xmemcached
		// path only when they are.
		if(StringUtils.isEmpty(_servers)){
			return null;
		}
		int _connectionPoolSize = getMemcacheIntPropX(poolName, "connectionPoolSize", 1);
		String failureModeStr = getMemcachePropX(poolName, "failureMode");
		boolean _failureMode = "true".equals(failureModeStr);
		String _opTimeout = getMemcachePropX(poolName, "opTimeout");
		long opTimeout = StringUtils.isEmpty(_opTimeout) ? 2000 : Long.valueOf(_opTimeout);
		String _connectTimeout = getMemcachePropX(poolName, "connectTimeout");
		long connectTimeout = StringUtils.isEmpty(_connectTimeout) ? 1000 : Long.valueOf(_connectTimeout);
		String _weights = getMemcachePropX(poolName, "weights");
		// The weights array has one slot per server and there must be no more weights than
		// servers; an empty entry gives weight 1, so servers "h1:1,h2:2" with weights ",2" give
		// [1, 2].
		int[] _weightsInt = new int[_servers.split(",").length];
		if (!StringUtils.isEmpty(_weights)) {
			int i = 0;
			for (String weightsStr: _weights.split(",")){
				_weightsInt[i++] = StringUtils.isEmpty(weightsStr) ? 1 : Integer.valueOf(weightsStr);
			}
		}else{
			// With no weights property, null is passed and the builder is given no weights.
			_weightsInt = null;
		}
		String _transcoder = getMemcachePropX(poolName, "transcoder");
		String transcoderName = StringUtils.isEmpty(_transcoder) ? "stringTranscoder" : _transcoder;
		boolean _primitiveAsString = Boolean.valueOf(getMemcachePropX(poolName, "primitiveAsString"));
		String _commandFactory = getMemcachePropX(poolName, "commandFactory");
		String commandFactoryName = StringUtils.isEmpty(_commandFactory) ? "binaryCommandFactory" : _commandFactory;
		String _ioBufferAllocator = getMemcachePropX(poolName, "ioBufferAllocator");
		String ioBufferAllocatorName = StringUtils.isEmpty(_ioBufferAllocator) ? "simpleBufferAllocator" : _ioBufferAllocator;
		String _sessionLocator = getMemcachePropX(poolName, "sessionLocator");
		String sessionLocatorName = StringUtils.isEmpty(_sessionLocator) ? "ketamaMemcachedSessionLocator" : _sessionLocator;
		// The comma-separated servers list is rewritten with spaces for AddrUtil.getAddressMap.
		MemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddressMap(_servers.replace(",", " ")),_weightsInt);
		
		builder.setConnectionPoolSize(_connectionPoolSize);
		builder.setFailureMode(_failureMode);
		builder.setOpTimeout(opTimeout);
		builder.setConnectTimeout(connectTimeout);
		Transcoder transcoder = XmemcachedConfigureFactory.getTranscoder(transcoderName);
		// The transcoder is looked up by name, "stringTranscoder" by default, and gets the
		// primitiveAsString flag before it is handed to the builder.
		transcoder.setPrimitiveAsString(_primitiveAsString);
		builder.setTranscoder(transcoder);
		builder.setCommandFactory(XmemcachedConfigureFactory.getCommandFactory(commandFactoryName));
		builder.setSessionLocator(XmemcachedConfigureFactory.getSessionLocator(sessionLocatorName));
		logger.info("servers          : " + _servers);
		logger.info("weights          : " + _weights);
		logger.info("connectionPoolSize         : " + _connectionPoolSize);
		logger.info("failureMode         :" + failureModeStr);
		logger.info("opTimeout         :" + _opTimeout);
		logger.info("connectTimeout       :" + _connectTimeout);
		logger.info("primitiveAsString       :" + _primitiveAsString);
		logger.info("transcoder       :" + transcoderName);
		logger.info("commandFactory       :" + commandFactoryName);
		logger.info("sessionLocator       :" + sessionLocatorName);
		logger.info("ioBufferAllocator       :" + ioBufferAllocatorName);
		logger.info("\r\n");
			
		return builder;
	}

	private void xmemcachedDynaLoadProps(String poolName, Properties tempProps) {
		// Reads the new properties before they become this.props; a pool whose new text has no
		// xmemcache servers is left unchanged.
		String _servers = getMemcachePropX(tempProps, poolName, "servers");
		if(StringUtils.isEmpty(_servers)){
			return ;
		}
		MemcachedClientAdapter memClient = getMemCacheClientAdapter(poolName);
		MemcachedClient memcached = (MemcachedClient)memClient.getMemcached();
		if(memcached == null){
			return ;
		}
		
		logger.info("xmemcached reload start, memName=" + poolName);
		// With reload set to "true" the whole client is rebuilt; otherwise only timeouts, failure
		// mode and the server list are changed on the running client.
		boolean isReload = "true".equals(getMemcachePropX(tempProps , poolName, "reload"));
		boolean _failureMode;
		String _opTimeout;
		long opTimeout;
		String _connectTimeout;
		long connectTimeout;
		StringBuilder contentBuilder;
		if(isReload){
			// rebuild the pool from the new properties
			Properties oldProps = this.props;
			// this.props is swapped for the new properties only while the new adapter is built, so
			// initMemcacheX reads the new settings, and is then restored for loadProps to replace.
			this.props = tempProps;
			initMemcacheAdapter(poolName);
			this.props = oldProps;
			try {
				// The old client is shut down only after its replacement is registered, so callers
				// looking up the pool get the new one.
				memcached.shutdown();
				memClient = null;
				logger.info("xmemcached reload all config finish, memName=" + poolName);
			} catch (IOException e) {
				logger.error("xmemcached reload fail:",e);
			}
			return;
		}
		String failureModeStr = getMemcachePropX(tempProps , poolName, "failureMode");
		_failureMode = "true".equals(failureModeStr);
		_opTimeout = getMemcachePropX(tempProps , poolName, "opTimeout");
		
		opTimeout = StringUtils.isEmpty(_opTimeout) ? 2000 : Long.valueOf(_opTimeout);
		_connectTimeout = getMemcachePropX(tempProps , poolName, "connectTimeout");
		connectTimeout = StringUtils.isEmpty(_connectTimeout) ? 1000 : Long.valueOf(_connectTimeout);
		
		memcached.setFailureMode(_failureMode);
		memcached.setOpTimeout(opTimeout);
		memcached.setConnectTimeout(connectTimeout);
		// Old servers come from this.props, which at this point still holds the previous
		// properties.
		String oldServers = getMemcachePropX(poolName, "servers");
		List<String> addNodes = new ArrayList<String>();
		List<String> deleteNodes = new ArrayList<String>();
		// Only the difference is applied: old "a:1,b:1" and new "b:1,c:1" add c:1 and remove a:1,
		// and an error on one node is logged without stopping the rest.
		if(!_servers.equals(oldServers)){
			List<String> oldServerList = Arrays.asList(oldServers.split(","));
			List<String> newServerList = Arrays.asList(_servers.split(","));			
			addNodes.addAll(CollectionUtils.subtract(newServerList, oldServerList));
			deleteNodes.addAll(CollectionUtils.subtract(oldServerList, newServerList));
			for (String s : addNodes) {
				try {
					memcached.addServer(s);
				} catch (Exception e) {
					logger.error("xmemcached reload addServer error, node= "+s, e);
				}
			}
			for (String s : deleteNodes) {
				try {
					memcached.removeServer(s);
				} catch (Exception e) {
					logger.error("xmemcached reload removeServer error, node= "+s, e);
				}
			}
		}
		// The summary lists the applied settings and the added and removed nodes for the log.
		contentBuilder = new StringBuilder();
		contentBuilder.append("memName=").append(poolName).append(",servers=").append(_servers).append(",failureMode=").append(_failureMode)
			.append(",opTimeout=").append(_opTimeout).append(",connectTimeout=").append(_connectTimeout).append(",connectTimeout=").append(_connectTimeout);
		contentBuilder.append(",addNodes=").append(addNodes).append(",deleteNodes="+deleteNodes);
		logger.info("xmemcached reload part of config finish, " + contentBuilder.toString());
	}
	
}
