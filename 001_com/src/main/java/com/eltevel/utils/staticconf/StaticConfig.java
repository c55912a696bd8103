/*
 * Maps relative static-resource names to full URLs on a static server and fetches and caches their
 * content over HTTP. The static initializer calls init, which reads server settings from
 * StaticConfig.properties on the classpath. It then loads a second properties file, named by
 * filepath, into the shared ResourceBundle rb. It also schedules a Reloader task once at a fixed
 * rate. getURL and getValue resolve keys through rb, and getContent downloads the resolved URL and
 * keeps the body in contentMap.
 */
package com.eltevel.utils.staticconf;

import com.eltevel.utils.file.FileTool;
import com.eltevel.utils.lang.PropertyUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 静态资源配置文件 根据配置文件中的reloadRate自动加载
 *
 **/
public class StaticConfig {
    private static final Logger logger = Logger.getLogger(StaticConfig.class);

    public static String filepath;

    public static ResourceBundle rb = null; /** Message Resource */

    public static long reloadRate;

    public static String staticServer;

    public static String jsStaticServer;

    public static boolean autoReload;
    //是否开发环境
    private static boolean isDevEnv = false;
    
    public static boolean isInit = false;
    
    //标识初始化的定时器是否在启动
    private static boolean isScheduleRun = false;
    
    /**
     * Resolved once at class load; init appends the properties file name directly, so this value
     * must already end in a separator.
     */
    private static final String classpath = FileTool.getClassPath();

    /**
     * Downloaded bodies keyed by the resolved resource value; it is emptied on every init that
     * passes the checks.
     */
    private static Map<String, String> contentMap = Collections.synchronizedMap(new HashMap<String, String>());  
    
    static {
        logger.info("----------- init StaticConfig ------------");
        // Runs once per class load, so merely touching any static member triggers file loading and
        // schedules the task.
        init(null);
    }

    /**
     * Turns a missing key into a RuntimeException naming it, so a bad config fails at startup
     * rather than leaving a null field.
     */
    private static String safeGetProp(Properties p, String key) {
        String v = p.getProperty(key);
        if (null == v) {
            throw new RuntimeException(key + " is not exist.");
        }
        return v;
    }
    
    /**
     * 初始化
     */
    public synchronized static void init(String configfile) {
        // Already initialized calls return at once, so later reads always see the first
        // configuration.
        if(isInit) {
            return;
        }
        // A non-null argument skips all property reading and proceeds with whatever the static
        // fields already hold.
        if (configfile == null) {
            configfile = classpath + "StaticConfig.properties";
            Properties prop = null;
            try {
                prop = PropertyUtil.loadFromFile(configfile);
            } catch (IOException e) {
                logger.error("load file " + configfile + "error: ", e);
                throw new IllegalStateException("load file " + configfile + " error", e);
            }
            filepath = safeGetProp(prop, "filepath");
            // Unlike the neighbouring keys, a missing reloadRate reaches parseLong as null and
            // fails with NumberFormatException.
            reloadRate = Long.parseLong(prop.getProperty("reloadRate"));
            staticServer    = safeGetProp(prop, "staticServer");
            jsStaticServer  = safeGetProp(prop, "jsStaticServer");
            try{
                // A missing autoReload key falls back to true through the catch below; an
                // unparseable value just yields false.
                autoReload   = Boolean.parseBoolean(safeGetProp(prop, "autoReload"));
            } catch(Exception e) {
                logger.info(" init Properties autoReload error",e);
                autoReload = true;
            }
        }
        logger.debug("staticServer:" + staticServer);
        logger.debug("jsStaticServer:" + jsStaticServer);
        // When both servers equal this dev host, getURL stops consulting the bundle and returns
        // the host plus the raw key.
        if(staticServer.equals("http://uidev.videosite.example") && jsStaticServer.equals("http://uidev.videosite.example"))
        {
        	isDevEnv = true;
        }
        if (filepath == null || filepath.trim().length() == 0) {
            throw new RuntimeException(
                    "can't find StaticConfig.properties in the classpath!");
        }
        // isInit is set before loading, so a failed loadfile does not cause init to be retried on
        // later calls.
        isInit = true;
        contentMap.clear();
        loadfile();
        if(!isScheduleRun)
        {
        	// The task starts immediately and repeats every reloadRate seconds; the flag keeps a
        	// second executor from being created.
        	Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(
                new Reloader(), 0, reloadRate,TimeUnit.SECONDS);
        	isScheduleRun = true;
        }
    }

    /**
     * 取得静态文件的URL
     * 
     * @param 相对路径文件名
     *            （如static/test.jpg）
     * @return 文件URL
     */
    public static String getURL(String key) {
        if(!isInit){
        	logger.info("----------- StaticConfig need init -------------");
        	init(null);
        }

        if(isDevEnv)
        {
        	return jsStaticServer + key;
        }

        //加载文件，只从key读取。
        Object[] param = null;
        String filepath = null;
        try {
            // A key missing from the bundle falls back to staticServer plus the key itself.
            filepath = rb.getString(key);
        } catch (Exception e) {
            logger.error("getURL() key:" + key);
            return staticServer + key;
        }
        
        String lowerPath = filepath.toLowerCase();
        // The case-insensitive check sends "static/app.JS" or ".swf" files to jsStaticServer and
        // everything else to staticServer.
        if(lowerPath.endsWith(".js") || lowerPath.endsWith(".swf")){
               return jsStaticServer + filepath;
        }
        return staticServer + filepath;
    }
    
    /**
     * Returns the key unchanged when it is absent from the bundle, blank, or any error occurs.
     */
    private static String getValue(String key) {
        try{
             if (!isInit) init(null);
             String v = rb.getString(key);
             if (StringUtils.isBlank(v)) {
                 return key;
             } else {
                 return v;
             }
        } catch(Exception e)
        {
            return key;
        }
    }

    /**
     * 加载文件
     */
    public static void loadfile() {
        try {
        	// With autoReload false the file is read only once, on the first call while rb is
        	// still null.
        	if(!autoReload && rb != null)
        	{
	        	//不需要autoReload 直接返回。autoReload 有问题就重新加载
	        	if(!autoReload)logger.info(" ----------------- autoReload = false. -----------------");
	        	return;
        	}
            InputStream in = new FileInputStream(filepath);
            BufferedInputStream bis = new BufferedInputStream(in);
            // The previous bundle stays in rb if reading fails, since the exception is only
            // logged.
            rb = new PropertyResourceBundle(bis);
            bis.close();
            in.close();
            logger.info("------------------ load file " + filepath
                    + " --------------------");
        } catch (Exception e) {
            logger.error("reload() filepath:" + filepath, e);
        }
    }
    
    public static String getContent(String key, String encode) {
    	String value = getValue(key);
    	// Blank cached content counts as a miss, so failed or empty downloads are fetched again on
    	// each call.
    	String content = contentMap.get(value);
    	if (StringUtils.isBlank(content)) {
    		logger.debug("-------------- key is null " + key);
    		content = getResponse(getURL(key), encode);
    		contentMap.put(value, content);
    	}
    	
    	return content;
    }
    
    /**
     * 取得response的内容 GBK编码
     * @return content
     */
    public static String getContent(String key) {
    	return getContent(key, "GBK");
    }
    
    /**
     * 取得response的内容
     * @param url
     * @param encode 
     * @return content
     */
    private static String getResponse(String url, String encode) {
        // Stays empty when the request throws, so callers receive "" rather than an exception.
        String body = "";
        HttpClient httpclient = new HttpClient();
        HttpMethod method = new GetMethod(url);
        method.addRequestHeader("User-Agent","tudou.StaticConifg");
        HttpConnectionManagerParams cmp = new HttpConnectionManagerParams();
        //设置http访问的超时
        int timeout = 5000;
        cmp.setConnectionTimeout(timeout);
        cmp.setSoTimeout(timeout);
        httpclient.getHttpConnectionManager().setParams(cmp);
        httpclient.getParams().setContentCharset(encode);

        try {
            httpclient.executeMethod(method);

            body = method.getResponseBodyAsString();
            logger.debug(" ------------- getResponse from " + url);
        } catch (Exception e) {
       		e.printStackTrace();
        } finally {
            // Runs on success and failure alike so the connection is returned to the manager.
            method.releaseConnection();
        }
        return body;
    }
}
