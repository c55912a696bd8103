/*
 * Provides an abstract base for clients that fetch a properties document over HTTP, hold it in
 * memory, and lazily build one xmemcached client per configured memcache name. The constructor
 * loads the properties from the given address, reads reportAddr, runs the subclass's safeCheck,
 * and then schedules a daemon task every 60 seconds. When a report address is set, that task
 * gathers statistics from the registered operation and error handlers and the optional HTTP
 * statistics handler, and sends them to a report server. Memcache settings are read from keys of
 * the form memcache.<name>.<key>, and getMemCacheClient builds and caches a client per name on
 * first use.
 */
package com.eltevel.utils.client;

import com.eltevel.utils.error.report.XmemcachedErrorHandler;
import com.eltevel.utils.json.JsonTool;
import com.eltevel.utils.lang.StringUtil;
import com.eltevel.utils.lang.StrUtils;
import com.eltevel.utils.thread.MyThreadFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.rubyeye.xmemcached.CommandFactory;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.MemcachedSessionLocator;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.command.KestrelCommandFactory;
import net.rubyeye.xmemcached.command.TextCommandFactory;
import net.rubyeye.xmemcached.impl.ArrayMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.ElectionMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.KetamaMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.LibmemcachedMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.PHPMemcacheSessionLocator;
import net.rubyeye.xmemcached.impl.RandomMemcachedSessionLocaltor;
import net.rubyeye.xmemcached.impl.RoundRobinMemcachedSessionLocator;
import net.rubyeye.xmemcached.transcoders.IntegerTranscoder;
import net.rubyeye.xmemcached.transcoders.LongTranscoder;
import net.rubyeye.xmemcached.transcoders.SerializingTranscoder;
import net.rubyeye.xmemcached.transcoders.StringTranscoder;
import net.rubyeye.xmemcached.transcoders.TokyoTyrantTranscoder;
import net.rubyeye.xmemcached.transcoders.Transcoder;
import net.rubyeye.xmemcached.transcoders.WhalinTranscoder;
import net.rubyeye.xmemcached.transcoders.WhalinV1Transcoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jfree.util.Log;
import org.springframework.beans.BeanUtils;

@SuppressWarnings("rawtypes")
public abstract class BaseClientX {
	private static final Logger logger = Logger.getLogger(BaseClientX.class);

	/**
	 * Prefix for per-memcache keys; getMemcacheProp joins it with the name and key, so name "user"
	 * and key "servers" reads "memcache.user.servers".
	 */
	private static final String PROP_KEY_PRE = "memcache.";
	private String propAddr;;
	private String reportAddr;
	// load propertis
	private Properties props;

	/**
	 * Built clients keyed by memcache name; written by initMemcache under the lock but read
	 * without it by getMemCacheClient, hence a concurrent map.
	 */
	private Map<String, MemcachedClient> memcacheClients = new ConcurrentHashMap<String, MemcachedClient>();

	private boolean isNeedReinitialize = true;

	/**
	 * Digest of the last accepted properties text; loadProps compares a new fetch against it to
	 * skip reparsing identical content.
	 */
	private String propsMD5;

	private String serviceName = "";

	private String version = "";

	/**
	 * Seconds used as both the initial delay and the period of the scheduled report task.
	 */
	private static final long 定时CRON = 60;

	/**
	 * Resolved once when the class loads; holds an empty string if the local host lookup fails.
	 */
	private static final String hostName = getHostName();

	protected String versionFileName;

	private Set<String> needReinitializeSockIOPools = new HashSet<String>();

	/**
	 * Handlers whose collected statistics collectReport walks through on each scheduled run,
	 * together with the operation handlers below.
	 */
	private Map<String, XmemcachedErrorHandler> memcachedErrorHandlers = new HashMap<String, XmemcachedErrorHandler>();
	private Map<String, XmemCachedOperHandler> memcachedOperHandlers = new HashMap<String, XmemCachedOperHandler>();
	private HTTPStatisticsHandler httpStatisticsHandler;
	/**
	 * When true at the time setPropAddr runs, a background thread keeps reloading the properties
	 * every 5 seconds until one load succeeds.
	 */
	private boolean retry = false;
	/**
	 * Set by loadProps after the first successful parse; setPropAddr returns early once it is
	 * true, and the retry loop stops on it.
	 */
	private boolean inited = false;
	private String app;


	/**
	 * Registries from configuration names to prototype instances; transcoders and session locators
	 * are re-instantiated from the prototype's class per client, while command factories are
	 * handed out as the shared instance.
	 */
	private static final Map<String, CommandFactory> MEM_COMMAND_FACTOR_MAP = new LinkedHashMap<String, CommandFactory>();
	private static final Map<String, Transcoder> MEM_TRANS_CODER_MAP = new LinkedHashMap<String, Transcoder>();
	private static final Map<String, MemcachedSessionLocator> MEM_SESSION_LOCATOR_MAP = new LinkedHashMap<String, MemcachedSessionLocator>();
	/**
	 * Monitor for the double-checked client creation in getMemCacheClient; being static, it is
	 * shared by every instance of the class.
	 */
	private static final byte[] lock = new byte[0];

	static {
		MEM_COMMAND_FACTOR_MAP.put("binaryCommandFactory",
				new BinaryCommandFactory());
		MEM_COMMAND_FACTOR_MAP.put("kestrelCommandFactory",
				new KestrelCommandFactory());
		MEM_COMMAND_FACTOR_MAP.put("textCommandFactory",
				new TextCommandFactory());

		MEM_TRANS_CODER_MAP.put("stringTranscoder", new StringTranscoder());
		MEM_TRANS_CODER_MAP.put("integerTranscoder", new IntegerTranscoder());
		MEM_TRANS_CODER_MAP.put("longTranscoder", new LongTranscoder());
		MEM_TRANS_CODER_MAP.put("serializingTranscoder",
				new SerializingTranscoder());
		MEM_TRANS_CODER_MAP.put("whalinTranscoder", new WhalinTranscoder());
		MEM_TRANS_CODER_MAP.put("whalinV1Transcoder", new WhalinV1Transcoder());
		MEM_TRANS_CODER_MAP.put("tokyoTyrantTranscoder",
				new TokyoTyrantTranscoder());

		MEM_SESSION_LOCATOR_MAP.put("ketamaMemcachedSessionLocator",
				new KetamaMemcachedSessionLocator());
		MEM_SESSION_LOCATOR_MAP.put("electionMemcachedSessionLocator",
				new ElectionMemcachedSessionLocator());
		MEM_SESSION_LOCATOR_MAP.put("arrayMemcachedSessionLocator",
				new ArrayMemcachedSessionLocator());
		MEM_SESSION_LOCATOR_MAP.put("libmemcachedMemcachedSessionLocator",
				new LibmemcachedMemcachedSessionLocator());
		MEM_SESSION_LOCATOR_MAP.put("phpMemcacheSessionLocator",
				new PHPMemcacheSessionLocator());
		MEM_SESSION_LOCATOR_MAP.put("randomMemcachedSessionLocaltor",
				new RandomMemcachedSessionLocaltor());
		MEM_SESSION_LOCATOR_MAP.put("roundRobinMemcachedSessionLocator",
				new RoundRobinMemcachedSessionLocator());
	}

	/**
	 * Properties must load first because reading reportAddr and safeCheck both depend on them; if
	 * no load succeeded, props is still null and reading reportAddr throws, which is rethrown as a
	 * RuntimeException carrying the stack text.
	 */
	public BaseClientX(String addr) {
		try {
			setPropAddr(addr);
		} catch (Throwable e) {
			throw new RuntimeException("load properties failed: "
					+ StrUtils.ex2Str(e));
		}
		try {
			reportAddr = getPropValue("reportAddr");
		} catch (Throwable e) {
			throw new RuntimeException("load reportAddr failed: "
					+ StrUtils.ex2Str(e));
		}
		// safeCheck is abstract and runs inside this constructor, before any subclass constructor
		// body or field initializer has run.
		if (!safeCheck()) {
			logger.error("safe check failed!");
			throw new RuntimeException("safe check failed: " + addr);
		}
		// Handed to the scheduler as a Runnable; the scheduler invokes its run method on its own
		// daemon thread.
		Thread mainThread = new Thread(new Runnable() {
			@Override
			public void run() {
				checkPropAddr();
				if (StringUtils.isNotBlank(reportAddr)) {
					collectReport();
				}
			}
		}, "memcached-checkProp");
		mainThread.setDaemon(true);
		MyThreadFactory daemonFactory = new MyThreadFactory("memcached-checkProp");
		daemonFactory.setDaemon(true);
		ScheduledExecutorService scheduler = Executors
				.newSingleThreadScheduledExecutor(daemonFactory);
		// First run comes 60 seconds after construction and then every 60 seconds; per
		// ScheduledExecutorService, if one run throws, later runs are suppressed.
		scheduler.scheduleAtFixedRate(mainThread, 定时CRON, 定时CRON,
				TimeUnit.SECONDS);
	}

	/**
	 * The HTTP statistics handler is created only when a non-empty service name is given and the
	 * loaded properties set httpStatistics to exactly "true".
	 */
	public BaseClientX(String addr, String serviceName, String version) {
		this(addr);
		this.serviceName = serviceName;
		this.version = version;
		if (StringUtils.isNotEmpty(serviceName) && isNeedHTTPStatistics()) {
			httpStatisticsHandler = new HTTPStatisticsHandler(serviceName);
		}

	}

	public BaseClientX(String addr, String serviceName) {
		this(addr);
		this.serviceName = serviceName;
	}

	/**
	 * Load failures are logged rather than thrown, so construction continues, and props stays null
	 * if nothing has loaded yet.
	 */
	private void setPropAddr(final String addr) {
		try {
			if (inited) {
				return;
			}
			propAddr = addr;
			loadProps(addr);
		} catch (Throwable e) {
			logger.error(StrUtils.ex2Str(e));
		}

		if (retry) {
			// Sleeps 5 seconds before each attempt; an interrupt during sleep re-sets the
			// interrupt flag, so one more load is tried and then the loop test ends the thread.
			Thread retryThread = new Thread() {
				@Override
				public void run() {
					// keep retrying until the properties are loaded
					while (!isInterrupted() && !inited) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e1) {
							interrupt();
						}
						try {
							loadProps(addr);
						} catch (Throwable e1) {
							logger.error(StrUtils.ex2Str(e1));
						}
					}
					if (logger.isInfoEnabled()) {
						logger.info("finished load property from:" + propAddr);
					}
				}
			};
			retryThread.setDaemon(true);
			retryThread.start();
		}
	}


	private static String getHostName() {
		try {
			return java.net.InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
		}
		return "";
	}

	private void checkPropAddr() {
	}

	/**
	 * App name falls back to the host name when app is blank; each handler's statistics are logged
	 * one by one and appended to the summary's call or error list before sending.
	 */
	private void collectReport() {
		ReportSummary reportSummary = new ReportSummary(StringUtils
				.isNotBlank(app) ? app : hostName);
		if (MapUtils.isNotEmpty(memcachedOperHandlers)) {
			Iterator<XmemCachedOperHandler> iter = memcachedOperHandlers
					.values().iterator();
			while (iter.hasNext()) {
				XmemCachedOperHandler xmemCachedOperHandler = iter.next();
				List<StatisticsReport> statisticsReports = xmemCachedOperHandler
						.getStatistics();
				for (StatisticsReport statisticsReport : statisticsReports) {
					loggerReportInfo(statisticsReport);
				}
				reportSummary.getMemcachedCallReports().addAll(
						statisticsReports);
			}

		}
		if (MapUtils.isNotEmpty(memcachedErrorHandlers)) {
			Iterator<XmemcachedErrorHandler> iter = memcachedErrorHandlers
					.values().iterator();
			while (iter.hasNext()) {
				XmemcachedErrorHandler xmemcachedErrorHandler = iter.next();
				List<StatisticsReport> statisticsReports = xmemcachedErrorHandler
						.getStatistics();
				for (StatisticsReport statisticsReport : statisticsReports) {
					loggerReportInfo(statisticsReport);
				}
				reportSummary.getMemcachedErrorReport()
						.addAll(statisticsReports);

			}
		}
		// HTTP error and call statistics are added only when the constructor with a version
		// created the handler.
		if (httpStatisticsHandler != null) {
			reportSummary.setHttpErrorReport(httpStatisticsHandler
					.getErrorStatistics());
			reportSummary.setHttpCallReport(httpStatisticsHandler
					.getCallStatistics());
		}

		reportSummary.setAppHostAddr(hostName);
		reportSummary.setAppName(StringUtils.isNotBlank(app) ? app : hostName);
		reportSummary.setServiceName(serviceName);
		reportSummary.setVersion(version);

		ReportServerClient.sendReport(reportAddr, reportSummary);
	}

	/**
	 * 加载属性文件.
	 */
	private boolean loadProps(String addr) {

		// Returns true only when the fetched text is non-blank, differs from the last accepted
		// text by digest, and parses into at least one property; in every other case, including
		// any exception, the current props stay in place and false is returned.
		if (logger.isInfoEnabled()) {
			logger.info("start to load props from :" + addr);
		}
		String propsTmp = null;
		try {
			propsTmp = HTTPLongClient.getUrlContent(addr, true, "UTF-8");
			logger.info("BaseClientX :  the result is the : " + propsTmp);
			if (StringUtils.isBlank(propsTmp)) {
				return false;
			}
			// Digest computed over the raw text, so any change in content, even one that parses to
			// the same properties, counts as new.
			String md5 = StringUtil.encode(propsTmp);
			if (StringUtils.isNotBlank(propsMD5) && propsMD5.equals(md5)) {
				return false;
			}

			Properties props_ = new Properties();

			props_.load(IOUtils.toInputStream(propsTmp));

			logger.info("BaseClientX :  the propsTmp is the : "
					+ JsonTool.writeValueAsString(props_));

			if (MapUtils.isEmpty(props_)) {
				return false;
			}
			// The property set is swapped as a whole, so readers see either the old set or the new
			// one, never a mix.
			props = props_;
			propsMD5 = md5;
			inited = true;
			return true;
		} catch (Throwable e) {
			logger.error(StrUtils.ex2Str(e));
		}
		return false;

	}

	/**
	 * 判断是否需要重新初始化SockIO
	 * @param memName
	 * @param props
	 * @return
	 */
	private boolean isNeedReinitializeSockIOPool(String memName,
			Properties props) {
		// Joins the current values for the pool settings, with their defaults, into one string,
		// builds the same string from the candidate properties, and compares the two; with only
		// servers "h:1" set, both read "h:110203040null6001null", because absent string keys
		// append "null".
		String old = getMemcacheProp(memName, "servers");
		old += getMemcacheIntProp(memName, "initConn", 10);
		old += getMemcacheIntProp(memName, "minConn", 20);
		old += getMemcacheIntProp(memName, "maxConn", 30);
		old += getMemcacheIntProp(memName, "maintSleep", 40);
		old += getMemcacheProp(memName, "nagle");
		old += getMemcacheIntProp(memName, "socketTO", 600);
		old += getMemcacheIntProp(memName, "hashingAlg", 1);
		old += getMemcacheProp(memName, "weights");
		String nw = getMemcacheProp(props, memName, "servers");
		nw += getMemcacheIntProp(props, memName, "initConn", 10);
		nw += getMemcacheIntProp(props, memName, "minConn", 20);
		nw += getMemcacheIntProp(props, memName, "maxConn", 30);
		nw += getMemcacheIntProp(props, memName, "maintSleep", 40);
		nw += getMemcacheProp(props, memName, "nagle");
		nw += getMemcacheIntProp(props, memName, "socketTO", 600);
		nw += getMemcacheIntProp(props, memName, "hashingAlg", 1);
		nw += getMemcacheProp(props, memName, "weights");
		if (old.equals(nw)) {
			return false;
		}
		return true;
	}

	public abstract boolean safeCheck();

	/**
	 * get memcache client builder
	 * @param memName
	 * @return
	 */
	private final MemcachedClientBuilder getMemcachedClientBuilder(
			String memName) {

		// The servers
		String servers = getMemcacheProp(memName, "servers");
        Log.info("getMemcachedClientBuilder , the servers is the : "+servers);

		// A null builder signals that no servers are configured for this name.
		if (StringUtils.isEmpty(servers)) {
			return null;
		}

		// The Memcache Connection Pool Size
		int connectionPoolSize = getMemcacheIntProp(memName,
				"connectionPoolSize", 1);
		Log.info("getMemcachedClientBuilder , the connectionPoolSize is the : "+connectionPoolSize);


		String failureMode = getMemcacheProp(memName, "failureMode");
		boolean bFailureMode = "true".equals(failureMode) ? true : false;

		// Get the opTimeout
		String opTimeout = getMemcacheProp(memName, "opTimeout");
		// Defaults are 2000 for the operation timeout and 1000 for the connect timeout; a
		// non-numeric value throws NumberFormatException from Long.valueOf.
		long lopTimeout = StringUtils.isEmpty(opTimeout) ? 2000L : Long.valueOf(opTimeout);

		// Get the connectTimeout
		String connectTimeout = getMemcacheProp(memName, "connectTimeout");
		long lconnectTimeout = StringUtils.isEmpty(connectTimeout) ? 1000L
				: Long.valueOf(connectTimeout);

		// Get the extra information
		String weightsStr = getMemcacheProp(memName, "weights");
		// The weights array is sized by the number of servers and filled in order from the comma
		// list, with blank entries becoming 1; for example, three servers with weights "3,,2" give
		// [3,1,2]. With no weights configured, null is passed to the builder.
		String _weights[] = servers.split(",");
		int index = 0;
		int[] weights = new int[_weights.length];
		if (!StringUtils.isEmpty(weightsStr)) {

			String[] _weightsStr = weightsStr.split(",");
			for (String y : _weightsStr) {
				weights[index++] = StringUtils.isEmpty(y) ? 1 : Integer
						.valueOf(y);
			}
		} else {
			weights = null;
		}

		// Names must match registry keys exactly; defaults are stringTranscoder,
		// binaryCommandFactory and ketamaMemcachedSessionLocator, and a name missing from a
		// registry yields null from the map lookup.
		String transcoder = getMemcacheProp(memName, "transcoder");
		transcoder = StringUtils.isEmpty(transcoder) ? "stringTranscoder"
				: transcoder;
		boolean primitiveAsString = Boolean.valueOf(getMemcacheProp(memName,
				"primitiveAsString"));

		String commandFactory = getMemcacheProp(memName, "commandFactory");
		commandFactory = StringUtils.isEmpty(commandFactory) ? "binaryCommandFactory"
				: commandFactory;

		String ioBufferAllocator = getMemcacheProp(memName, "ioBufferAllocator");
		ioBufferAllocator = StringUtils.isEmpty(ioBufferAllocator) ? "simpleBufferAllocator"
				: ioBufferAllocator;

		String sessionLocator = getMemcacheProp(memName, "sessionLocator");
		sessionLocator = StringUtils.isEmpty(sessionLocator) ? "ketamaMemcachedSessionLocator"
				: sessionLocator;

		// Commas become spaces because AddrUtil.getAddressMap parses a space-separated address
		// list.
		MemcachedClientBuilder builder = new XMemcachedClientBuilder(
				AddrUtil.getAddressMap(servers.replace(",", " ")), weights);

		builder.setConnectionPoolSize(connectionPoolSize);
		builder.setFailureMode(bFailureMode);
		builder.setOpTimeout(lopTimeout);
		builder.setConnectTimeout(lconnectTimeout);


		// A fresh transcoder per client, so the setPrimitiveAsString call below does not alter the
		// registry's shared prototype.
		Transcoder trans = BeanUtils.instantiateClass(MEM_TRANS_CODER_MAP.get(transcoder).getClass());
		trans.setPrimitiveAsString(primitiveAsString);
		builder.setTranscoder(trans);
		// The registry instance itself is passed, so every client configured with the same command
		// factory name receives the same object.
		builder.setCommandFactory(MEM_COMMAND_FACTOR_MAP.get(commandFactory));
		builder.setSessionLocator(BeanUtils.instantiateClass(MEM_SESSION_LOCATOR_MAP.get(sessionLocator).getClass()));

		logger.info("servers          : " + servers);
		logger.info("weights          : " + weightsStr);
		logger.info("connectionPoolSize         : " + connectionPoolSize);
		logger.info("failureMode         :" + failureMode);
		logger.info("opTimeout         :" + opTimeout);
		logger.info("connectTimeout       :" + connectTimeout);
		logger.info("primitiveAsString       :" + primitiveAsString);
		logger.info("transcoder       :" + transcoder);
		logger.info("commandFactory       :" + commandFactory);
		logger.info("sessionLocator       :" + sessionLocator);
		logger.info("ioBufferAllocator       :" + ioBufferAllocator);
		logger.info("\r\n");

		return builder;
	}

	/**
	 * Returns the cached client if one exists; an IOException from build is logged and null
	 * returned, and only non-null clients are cached, so a later call tries again.
	 */
	private final MemcachedClient initMemcache(String memName) {
		MemcachedClient mc = memcacheClients.get(memName);
		if (mc != null) {
			return mc;
		}
		try {
			mc = getMemcachedClientBuilder(memName).build();
			mc.setPrimitiveAsString(Boolean.valueOf(getMemcacheProp(memName,
					"primitiveAsString")));
		} catch (IOException e) {
			Log.info(">>>>>>>>>>>>>>>>>BaseClientX initMemcache , the error is the : "+StrUtils.ex2Str(e));
		}
		if (mc != null) {
			memcacheClients.put(memName, mc);
		}
		return mc;
	}

	/**
	 * A lock-free read serves the common case; on a miss, the map is checked again inside the
	 * lock, so concurrent first calls for one name build a single client.
	 */
	protected MemcachedClient getMemCacheClient(String memName) {

		logger.debug(">>>>>>>>>>>>>>>>getMemCacheClient , and the memName is the : "+memName);
		logger.debug(">>>>>>>>>>>>>>>>getMemCacheClient , and the memcacheClients's size is the : "+memcacheClients.size());

		MemcachedClient mc = memcacheClients.get(memName);

		if (mc != null) {
			logger.debug(">>>>>>>>>>>>>>>>getMemCacheClient , get the mc is the : "+mc);
			return mc;
		}
		synchronized (lock) {
			mc = memcacheClients.get(memName);
			if (mc == null) {
				mc = initMemcache(memName);
				logger.debug(">>>>>>>>>>>>>>>>getMemCacheClient , init the mc is the : "+mc);
			}
		}
		return mc;
	}

	/** 获取memcache配置相关信息. **/
	private int getMemcacheIntProp(String memName, String key, int defValue) {
		// An absent key gives the default, while a present but non-numeric value throws
		// NumberFormatException, unlike getIntPropValue.
		String tmp = getMemcacheProp(props, memName, key);
		if (tmp == null) {
			return defValue;
		}
		return Integer.valueOf(tmp);
	}

	/** 获取memcache配置相关信息. **/
	private int getMemcacheIntProp(Properties props_, String memName,
			String key, int defValue) {
		String tmp = getMemcacheProp(props_, memName, key);
		if (tmp == null) {
			return defValue;
		}
		return Integer.valueOf(tmp);
	}

	/** 获取memcache配置相关信息. **/
	private String getMemcacheProp(String memName, String key) {
		return getMemcacheProp(props, memName, key);
	}

	/** 获取memcache配置相关信息. **/
	private String getMemcacheProp(Properties props_, String memName, String key) {
		// Returns null when the key is absent from the given property set.
		return props_.getProperty(PROP_KEY_PRE + memName + "." + key);
	}

	public String getPropAddr() {
		return propAddr;
	}

	/** 获取配置信息. **/
	protected String getPropValue(String key) {
		// Reads from the most recently accepted property set and returns null for absent keys.
		return props.getProperty(key);
	}

	protected String getPropValue(String key, String defVal) {
		Object o = props.getProperty(key);
		if (o == null) {
			return defVal;
		}
		return (String) o;
	}

	protected int getIntPropValue(String key, int defValue) {
		// Parse failures fall back to the default as well; for example, "abc" returns defValue
		// rather than throwing.
		Object o = props.get(key);
		if (o == null) {
			return defValue;
		}
		try {
			return Integer.valueOf(String.valueOf(o));
		} catch (Exception e) {
			return defValue;
		}
	}

	private void loggerReportInfo(final StatisticsReport statisticsReport) {
		if (logger.isInfoEnabled()) {
			logger.info("name               :"
					+ ClassUtils.getShortClassName(statisticsReport.getClass()));
			// The host line appends "_" plus the app name only when app is set, for example
			// "web01_shop".
			logger.info("host               :"
					+ hostName
					+ (StringUtils.isNotBlank(getApp()) ? "_" + getApp() : ""));
			logger.info("statisticsName     :"
					+ statisticsReport.getStatisticsName());
			logger.info("remoteAddr         :"
					+ statisticsReport.getRemoteAddr());
			logger.info("counter            :" + statisticsReport.getCounter());
			logger.info("\r\n");
		}
	}

	/**
	 * Joins the string forms with commas and drops the trailing one; a null array gives "", and
	 * {1, null} gives "1,null".
	 */
	private String arrToString(Object[] err) {
		if (err == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (Object str : err) {
			builder.append(String.valueOf(str));
			builder.append(",");
		}
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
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

	public boolean isNeedHTTPStatistics() {
		// Only the exact string "true" enables statistics; "TRUE" or an absent key returns false.
		return "true".equals(getPropValue("httpStatistics"));
	}

	public HTTPLongClientEx newInstanceHTTPLongClient(final int socketTimeout) {
		// Statistics are enabled on the new client only when the properties allow them and a
		// service name is present.
		return HTTPLongClientEx.newInstance(socketTimeout, isNeedHTTPStatistics()
						&& StringUtils.isNotEmpty(serviceName), serviceName);
	}

}
