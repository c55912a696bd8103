/*
 * Resolves static resource URLs and fetches their content using version maps downloaded from a
 * remote server. The static initializer calls load. load reads two URLs from
 * StaticConfig.properties on the classpath, downloads versionconfig.properties and
 * version.properties into versionDir, schedules a 60-second versionconfig refresh, and starts
 * VersionRunner to reload the version map periodically. getURL maps a key through
 * versionContentMap to a path under staticServer or jsStaticServer. getContent fetches that URL
 * and caches the body by version value. All state is static and shared between the scheduler
 * thread, VersionRunner and callers.
 */
package com.eltevel.utils.staticconf;

import com.eltevel.utils.client.HTTPLongClient;
import com.eltevel.utils.concurrent.ThreadTool;
import com.eltevel.utils.file.FileTool;
import com.eltevel.utils.lang.DateTimeUtils;
import com.eltevel.utils.lang.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 从源服务端(StaticServer) 取得静态资源配置文件 而不是从本地取
 *
 */
public class StaticConfigClient {
	private static final Logger logger = Logger.getLogger(StaticConfigClient.class);
	
	/**
	 * Local files are built by plain string concatenation onto this path, so they only fall inside
	 * its directory when it ends with a separator.
	 */
	private static final String CLASSPATH = FileTool.getClassPath();
	
	private static final String DERAULT_CHARSET_NAME = "UTF-8";
	
	private static final String VERSIONCONFIG_PATH = "versionconfig.properties";
	
	private static final String VERSION_PATH = "version.properties";

	/**
	 * Parsed copy of the downloaded versionconfig.properties, replaced on each successful
	 * loadVersionConfig.
	 */
	private static Properties loaclVersionConfig;
	
	//vesionconfig的URL
	private static String versionconfigURL;
	
	//version的URL
	private static String versionURL;
	
	//versionconfig的本地DIR
	private static File versionDir = new File(CLASSPATH + "versionDir");
	
	//versionconfig的本地配置文件
	private static File versionconfigLocalFile = new File(CLASSPATH + "versionDir/" + VERSIONCONFIG_PATH);
	
	//version的本地配置文件
	private static File versionLocalFile = new File(CLASSPATH + "versionDir/" + VERSION_PATH);

	//StaticServer
	private static String staticServer;

	//JsStaticServer
	private static String jsStaticServer;
	
	//version的重新加载周期(秒)
	private static long loadVersionReloadRate = -1;
	
	//是否自动加载version
	private static boolean isAutoReloadVersion;
	
	//是否本地读取导航
	private static boolean isAutoReloadNavi;
	
	//versionconfig的变动检查周期 60 秒
	private static final long 每分钟加载一次VersionConfig = 60;
	
	//version内容Map
	//预先Init 15000个Size 宁可浪费，不可扩容
	private static Map<String, String> versionContentMap = new HashMap<String, String>(15000);

	//内容缓存Map css/js/htc 预估算Size 
	//预先Init 15000个Size 宁可浪费，不可扩容
	private static Map<String, String> transientContentMap = new ConcurrentHashMap<String, String>(15000);
	/**
	 * Maps each key to the version value last served by getContent, so a changed value can evict
	 * the old cached body from transientContentMap.
	 */
	private static Map<String, String> currentContentVersionMap = new ConcurrentHashMap<String, String>(15000);

	//标识初始化
	private static boolean isInit = false;
	
	//是否开发环境
    private static boolean isDevEnv = false;
    
	//ReentrantLock
    private static final ReentrantLock lock = new ReentrantLock();

    static {
    	// Any failure during the first load is rethrown unchecked, so class initialization fails.
    	try {
    		load();
    	} catch (Exception e) {
    		logger.error(StrUtils.ex2Str(e));
    		throw new RuntimeException(e);
    	}
    }

    public static void load() {
    	load("StaticConfig.properties");
    }
    
	/**
	 * isInit is set only after every step succeeds; a missing file, blank URL or failed load
	 * throws IllegalArgumentException before either background task starts.
	 */
	public static void load(String configFileName) {

		//已经初始化过
		if(isInit) return;
		
		if(StringUtils.isBlank(configFileName))
		{
			throw new IllegalArgumentException("ConfigFileName isn't null!");
		}
		
		File configFile = new File(CLASSPATH + configFileName);
		
		Properties configProp = null;
		
		if (configFile.exists()) {
			configProp = loadLoaclProperties(configFile.getPath());
			if (configProp == null) {
				throw new IllegalArgumentException(
						"ConfigFile isn't in the correct format!");
			}
		} else {
			throw new IllegalArgumentException(
					"LocalConfig isn't exist!");
		}

		versionconfigURL = configProp.getProperty("versionconfigURL");
		versionURL = configProp.getProperty("versionURL");

		if (StringUtils.isBlank(versionconfigURL)
				|| StringUtils.isBlank(versionURL)) {
			throw new IllegalArgumentException(
					"ConfigFile isn't in the correct format!");

		}
		
		//创建本地文件夹
		if(!versionDir.exists())
		{
			boolean isOK = versionDir.mkdir();
			if(!isOK)
			{
				throw new IllegalArgumentException(
						"mkdir versionDir error!");
			}
		}
		
		//加载versionconfig
		if(!loadVersionConfig())throw new IllegalArgumentException(
			"versionconfig.properties load fail!");
		
		//加载version;
		if(!loadVersion())throw new IllegalArgumentException(
			"version.properties load fail!");
		
		//定时调度
		//60秒检查一次versionconfig变动
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(
	                new Runnable() {
	                	// Runs every 60 seconds after a 60-second delay; since isInit is true by
	                	// then, the file is redownloaded only once it is at least 60 seconds old.
	                	public void run() {
	                		loadVersionConfig();
	                	}
	                }, 每分钟加载一次VersionConfig, 每分钟加载一次VersionConfig, TimeUnit.SECONDS);
		
		//启动version变动检查
		VersionRunner versionRunner = new VersionRunner();
		versionRunner.setName("VersionRunner");
		versionRunner.start();
		
		// Set last, so the file-age check in download2LocalFile and the early return in
		// loadVersionConfig apply only to later refreshes.
		isInit = true;
	}
	
	
	/**
	 * 加载props文件
	 * 
	 * @param localFilePath
	 * @return
	 */
	private static Properties loadLoaclProperties(String localFilePath) {
		// A read error is logged rather than thrown, and the returned Properties is then empty or
		// partly filled.
		FileInputStream fis = null;
		Properties localProps = new Properties();
		
		try {
			fis = new FileInputStream(localFilePath);
			
			if (null != fis) {
				localProps.load(fis);
			}
		} catch (IOException e) {
			logger.error("loadLoaclProperties " + localFilePath + " error: " + StrUtils.ex2Str(e));
		} finally {
			IOUtils.closeQuietly(fis);
		}
		
		return localProps;
	}

	/**
	 * 从config.properties里的versionconfig.properties远程链接load配置文件下载到本地(每次都会下载)
	 * 
	 * @param url
	 */
	private static void download2LocalFile(String url, File localFile) throws IOException {
		// A null or empty body throws, so an empty response never overwrites the target file.
		byte[] content = HTTPLongClient.newInstance().download(url,
				Collections.EMPTY_LIST);

		if (content == null || content.length == 0) {
			throw new IllegalArgumentException("load " + url
					+ " fail");
		}

		FileUtils.writeByteArrayToFile(localFile, content);
	}
	
	/**
	 * 从url将文件下载到本地
	 * 
	 * @param url
	 */
	private static boolean download2LocalFile(String url, File localFile, long LocalFileTimeoutByS) {
		// Returns true when the file was fetched or is still fresh, false on any download error.
		// Before init an existing file is always redownloaded; after init it is kept if modified
		// within LocalFileTimeoutByS seconds, e.g. with 60 and a file written 30 seconds ago,
		// isFileOlder is false and no request is made.
		try {
			if (!localFile.exists()) {
				download2LocalFile(url, localFile);
				return true;
			} else {
				
				if (isInit && !FileUtils.isFileOlder(localFile, DateTimeUtils.now2Calendar()
								.getTimeInMillis()
								- LocalFileTimeoutByS * 1000)) {
					// 本地文件未过期,不重新下载
					return true;
				}

				// The download goes to a .tmp file first, so a failed fetch leaves the existing
				// local file in place.
				File newFile = new File(localFile.getPath() + ".tmp");
				download2LocalFile(url, newFile);
				localFile.delete();
				return newFile.renameTo(localFile);
			}
		} catch (Throwable e1) {
			logger.error("load " + url + " error: "
					+ StrUtils.ex2Str(e1));
		}
		
		return false;
	}

	/**
	 * 仅仅下载配置文件 可能下载失败.
	 * 
	 * @return
	 */
	private static boolean loadVersionConfig() {
		
		// A failed download with an existing local file falls through and reuses the old copy;
		// both auto-reload flags are cleared only when neither exists.
		if(!download2LocalFile(versionconfigURL, versionconfigLocalFile, 每分钟加载一次VersionConfig)
				&& !versionconfigLocalFile.exists())
		{
			//下载失败&&本地没文件 
			isAutoReloadNavi = false;
			isAutoReloadVersion = false;
			return false;
		}
		
		try {
			loaclVersionConfig = loadLoaclProperties(versionconfigLocalFile.getPath());
			
			isAutoReloadNavi = Boolean.parseBoolean(loaclVersionConfig
					.getProperty("autoReloadNavi"));
			
			isAutoReloadVersion = Boolean.parseBoolean(loaclVersionConfig
					.getProperty("autoReload"));

			//如果已经init过, 并且不是本地读AutoReload版本,不需要读
			if(!isAutoReloadVersion && isInit)return true;

			// A missing or non-numeric reloadRate makes Long.valueOf throw, which the catch turns
			// into false; the rate is clamped to at least 60, so reloadRate=30 gives 60 and 300
			// stays 300.
			long tempLong = Long.valueOf(loaclVersionConfig
					.getProperty("reloadRate"));
		
			//加载Version的使用Local文件的超时时间 最小60秒
			if(tempLong < 每分钟加载一次VersionConfig)
			{
				loadVersionReloadRate = 每分钟加载一次VersionConfig;
			} else
			{
				loadVersionReloadRate = tempLong;
			}
			staticServer = loaclVersionConfig.getProperty("staticServer");
			jsStaticServer = loaclVersionConfig
					.getProperty("jsStaticServer");
			logger
					.info("------------------ load file versionconfig.properties finish --------------------");
			// isDevEnv is set here when both server values equal the development host; getURL then
			// bypasses the version map.
			if (staticServer.equals("http://uidev.videosite.example")
					&& jsStaticServer.equals("http://uidev.videosite.example")) {
				isDevEnv = true;
			}
			return true;
		} catch (Throwable e1) {
			logger.error(
					"loadVersionConfig versionconfig.properties error: "
					+ StrUtils.ex2Str(e1));
			return false;
		}
	}
	
	/**
	 * 动态加载校验码的文件(定时)
	 * 
	 * @return
	 */
	private static boolean loadVersion() {
		/**
		 * 如果不是本地读AutoReload版本 并且已经读取过, 就不再读取
		 */
		if (!isAutoReloadVersion
				&& MapUtils.isNotEmpty(versionContentMap)) {
			// Without autoReload, a map loaded once is kept for the life of the process.
			logger.error(
					" ----------------- load file version.properties suspended -----------------");
			return true;
		}

		// A download failure here is ignored; the existing local file, if any, is parsed below.
		if (isAutoReloadVersion || !versionLocalFile.exists()) {
			// 不读取本地Version文件再下载
			download2LocalFile(versionURL, versionLocalFile,
					loadVersionReloadRate);
		}
		try {
			Properties tempVersionProp = loadLoaclProperties(versionLocalFile.getPath());
			
			// An empty or unreadable file leaves the current versionContentMap unchanged.
			if (MapUtils.isEmpty(tempVersionProp))return false;
			
			Map<String, String> tabVersionMap = new HashMap<String, String>(
					15000);
			for (Map.Entry<Object, Object> entry : tempVersionProp.entrySet()) {
				tabVersionMap.put((String) entry.getKey(), (String) entry
						.getValue());
			}
			
			// The new map is built fully before the reference is swapped, so the existing map is
			// replaced whole rather than modified in place.
			try {
				lock.lock();
				versionContentMap = tabVersionMap;
			} finally {
				lock.unlock();
			}
			
			logger.info("------------------ load file version.properties finish --------------------");
			return true;
		} catch (Throwable e1) {
			logger.error("loadVersion version.properties error: "
					+ StrUtils.ex2Str(e1));
			return false;
		}
	}
	
	/**
	 * 取得静态文件的URL
	 * @param key
	 * @return
	 */
	public static String getURL(String key) {
		// Example: with key a.js mapped to a.123.js the result is jsStaticServer + a.123.js; an
		// unmapped key falls back to staticServer + key, even for .js keys.
		if(!isInit){
        	logger.info("----------- StaticConfig need init -------------");
        	load();
        }

        // In the development environment keys are used as-is against jsStaticServer, for every
        // file type.
        if(isDevEnv)
        {
        	return jsStaticServer + key;
        }

        //加载文件，只从key读取。
        Object[] param = null;
        String filepath = null;
        try {
        	filepath = versionContentMap.get(key);
        } catch (Exception e) {
            logger.error("getURL() key:" + key);
            return staticServer + key;
        }
        if(StringUtils.isBlank(filepath))
        {
        	logger.error("getURL() key:" + key);
            return staticServer + key;
        } else
        {
	        String lowerPath = filepath.toLowerCase();
	        // The extension check is case-insensitive, so FOO.JS also goes to jsStaticServer.
	        if(lowerPath.endsWith(".js") || lowerPath.endsWith(".swf")){
    		   return jsStaticServer + filepath;
	        }
	        return staticServer + filepath;
        }
	}
	
	/**
	 * 取得response的内容
	 * @param url
	 * @param encode 
	 * @return content
	 */
	private static String getResponse(String url, String encode) {
		// Errors yield an empty string, which getContent treats as a failed fetch.
		try {
			return HTTPLongClient.getUrlContent(url, true, encode);
		} catch (Exception e) {
			logger.error("getResponse() url:" + url);
			return "";
		}
	}

	/**
	 * 取得内容,并缓存住
	 * @param key
	 * @param encode
	 * @return
	 */
	public static String getContent(String key, String encode) {
		/**
		 * 取得最新的key
		 */
		String value = getValue(key);
		
		/**
		 * 校验是否改变了最新的key 记录上次的版本
		 */
		String currentVersionValue = currentContentVersionMap.get(key);
		// When the key's version value changed since the last call, the body cached under the old
		// value is removed, so stale bodies do not accumulate as versions change.
		if(StringUtils.isNotBlank(currentVersionValue) && !currentVersionValue.equals(value)){
			transientContentMap.remove(currentVersionValue);
		}
		
		//从缓存中拿一下
		String content = transientContentMap.get(value);
		
		// Example: key a.css mapped to a.v2.css is cached under a.v2.css; once version.properties
		// maps it to a.v3.css, the next call evicts a.v2.css, misses, and fetches again.
		if (StringUtils.isBlank(content)) {
			String url = getURL(key);
			content = getResponse(url, encode);
			logger.error("getContent() key:" + key);
			
			// An empty or failed fetch is not cached and returns markup that closes the current
			// inline block and references the URL instead; the version is not recorded, because
			// this returns before the put below.
			if(!StringUtils.isNotBlank(content)){
                String appurl = StringUtils.lowerCase(url); 
                if(appurl.endsWith(".js") || appurl.endsWith(".swf")){
                    return "</script><script src='" + url + "' /><script>";
                }else{
                    return "</style><link type='text/css' href='" + url + "' /><style>";
                }
			}else{
				transientContentMap.put(value, content);
			}
			
		} 
		currentContentVersionMap.put(key, value);
		return content;
	}
	
	/**
	 * 取得response的内容 GBK编码
	 * @return content
	 */
	public static String getContent(String key) {
		// Same as getContent(key, encode) with GBK decoding.
		return getContent(key, "GBK");
	}
	
	/**
	 * 从versionContentMap Value值校验码
	 * @param key
	 * @return <br>
	 * 		  tabVersionMap中存在,返回校验码<br>
	 * 		  tabVersionMap中不存在,返回key<br>
	 */
	private static String getValue(String key) {
        // Returns the version value for key, or the key itself when it is unmapped or blank, so
        // getContent still has a cache key for unversioned resources.
        if (!isInit) {
        	logger.info("----------- StaticConfig need init -------------");
        	load();
        }
  	
        String v =  versionContentMap.get(key);
        
        if (StringUtils.isBlank(v)) {
            return key;
        } else {
            return v;
        }
   }
	
	static class VersionRunner extends Thread {
		public void run() {
			while (true) {
				// loadVersionReloadRate is read each cycle, so with autoReload on, a new
				// reloadRate from the 60-second versionconfig refresh takes effect after the
				// current sleep.
				ThreadTool.sleep(loadVersionReloadRate * 1000);
				loadVersion();
			}
		}
	}
	public static boolean isAutoReloadNavi() {
		return isAutoReloadNavi;
	}
}
