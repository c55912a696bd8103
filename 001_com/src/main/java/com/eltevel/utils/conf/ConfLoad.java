/*
 * Loads a properties file into a per-instance map, reading from a directory chosen by operating
 * system, and can reread the file on a timer. Each getInstance call builds a new object. The
 * constructor resolves defaults and loads the file once. It then reads needAutoRefresh and
 * refreshTime from that same file to decide whether to schedule load on the instance's own daemon
 * thread. Readers use getParam or getParams on the shared concurrent map while refreshes write
 * into it.
 */
package com.eltevel.utils.conf;

import com.eltevel.utils.file.FileTool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConfLoad {
	
	private static final Logger log = Logger.getLogger(ConfLoad.class);
	/**
	 * True when os.name contains "windows" in any letter case; this decides which directory load
	 * reads from.
	 */
	private static final boolean IS_WIN = -1 != System.getProperty("os.name").toLowerCase().indexOf("windows");
	private static final String DERAULT_FILE_PATH = FileTool.getClassPath();
	private static final String DERAULT_FILE_NAME = "system.properties";
	private static final String DERAULT_CHARSET_NAME = "UTF-8";
	private static final boolean DERAULT_NEED_AUTO_REFRESH = true;
	private static final long DERAULT_REFRESH_TIME = 60L;//单位为秒
	
	private String filePathWin;
	
	private String filePathLinux;
	
	private String fileName;
	
	private String charsetName;
	
	private long refreshTime;
	
	// 存储服务器的相关配置
	private ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();

	public static ConfLoad getInstance(String fileName) {
		return new ConfLoad(null, null, fileName, null);
	}
	
	public static ConfLoad getInstance(String filePathWin, String filePathLinux, String fileName, String charsetName) {
		return new ConfLoad(filePathWin, filePathLinux, fileName, charsetName);
	}
	
	/**
	 * Field initializers run before the constructor body, so this executor exists by the time the
	 * constructor schedules refreshes; its daemon thread does not keep the JVM alive.
	 */
	private ScheduledExecutorService ses = Executors.newScheduledThreadPool(1, runnable -> {
		Thread thread = new Thread(runnable, "ConfLoad-refresh");
		thread.setDaemon(true);
		return thread;
	});

	private ConfLoad(String filePathWin, String filePathLinux, String fileName, String charsetName) {
		this.filePathWin = StringUtils.isBlank(filePathWin) ? DERAULT_FILE_PATH : filePathWin;
		// An unset Linux path falls back to the already resolved Windows path, so one directory
		// can serve both.
		this.filePathLinux = StringUtils.isBlank(filePathLinux) ? this.filePathWin : filePathLinux;
		this.fileName = StringUtils.isBlank(fileName) ? DERAULT_FILE_NAME : fileName;
		this.charsetName = StringUtils.isBlank(charsetName) ? DERAULT_CHARSET_NAME : charsetName;
		// A missing or unreadable file makes load throw IllegalArgumentException, so getInstance
		// fails instead of returning an empty configuration.
		load();
		
		String addNeedAutoRefreshName = params.get("needAutoRefresh");
		// Auto refresh is on when the file omits needAutoRefresh; any value other than exactly
		// "true" turns it off.
		boolean isNeedAutoRefresh = (null == addNeedAutoRefreshName) ? DERAULT_NEED_AUTO_REFRESH : ("true".equals(addNeedAutoRefreshName));
		if (isNeedAutoRefresh) {
			String reTime = params.get("refreshTime");
			// A non-numeric refreshTime throws from the constructor, and a value of zero or less
			// makes scheduleAtFixedRate reject the period.
			refreshTime = (null == reTime) ? DERAULT_REFRESH_TIME : Long.valueOf(reTime);
			ses.scheduleAtFixedRate(new Runnable() {
				public void run() {
					// Refresh errors are caught here so the scheduled task keeps running; an
					// exception escaping the task would cancel all later runs.
					try {
						load();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}, refreshTime, refreshTime, TimeUnit.SECONDS);		
		}
	}

	public Map<String, String> getParams() {
		return params;
	}

	public String getParam(String paramName) {
		return params.get(paramName);
	}
	
	public void load() {
		Properties properties = new Properties();
		Reader reader = null;
		String systemConfig = null;
		if (IS_WIN) {
			// The directory and file name are joined with no separator, so the directory must end
			// with one.
			systemConfig = filePathWin + fileName;
		} else {
			systemConfig = filePathLinux + fileName;
		}
		try {
			reader = new InputStreamReader(new FileInputStream(systemConfig), charsetName);
			properties.load(reader);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Entries are merged into the existing map: changed keys are overwritten, but a key
		// deleted from the file keeps its last value.
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			params.put((String) entry.getKey(), (String) entry.getValue());
		}
	}
}
