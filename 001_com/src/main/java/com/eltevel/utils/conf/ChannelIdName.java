/*
 * Holds channel records (id, name, domain, keywords) fetched from a remote properties file and
 * keyed by channel id. A static block loads the file when the class initializes and then schedules
 * reload every 60 seconds. reload builds a fresh map from the file and swaps it in, so the static
 * getters read whichever map was installed last. Each ChannelIdName instance gathers the property
 * lines that share one id prefix.
 */
package com.eltevel.utils.conf;

import com.eltevel.utils.lang.BaseObject;
import com.eltevel.utils.lang.StrUtils;
import com.eltevel.utils.lang.TudouUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ChannelIdName extends BaseObject<ChannelIdName> {
	private static final long serialVersionUID = 4565306838770084481L;

	private static final Logger log = Logger.getLogger(ChannelIdName.class);

	private static final String urlTest = "http://conftest.internal.example/cmssrv/channel_id_name.properties";

	private static final String urlWwwTest = "http://conftest-hgh.internal.example/cmssrc/channel_id_name.properties";

	private static final String urlWww = "http://conf.internal.example/cmssrv/channel_id_name.properties";

	/**
	 * The source is fixed once, when the class initializes, and cannot change afterwards.
	 */
	private static final String urlChannelIdName = TudouUtil.isTestEnv() ? urlTest
			: urlWww;

	private static Map<Integer, ChannelIdName> map = new HashMap<Integer, ChannelIdName>(
			100);

	public static void main(String[] args) {
		Map<Integer, ChannelIdName> map = getAllChannelIdNameMap();
		for (Map.Entry<Integer, ChannelIdName> entry : map.entrySet()) {
			System.out.println(entry.getKey() + "," + entry.getValue());
		}
	}

	/**
	 * Returns the live map, not a copy; the next successful reload replaces the static reference,
	 * so a caller holding this map keeps the old contents.
	 */
	public static Map<Integer, ChannelIdName> getAllChannelIdNameMap() {
		return map;
	}

	/**
	 * Returns null for an unknown id, but an empty string for a known channel whose name line was
	 * missing or dropped.
	 */
	public static String getNameById(int id) {
		ChannelIdName c = map.get(id);
		return c == null ? null : c.getName();
	}

	public static String getDomainById(int id) {
		ChannelIdName c = map.get(id);
		return c == null ? null : c.getDomain();
	}

	public static String getKeywordsById(int id) {
		ChannelIdName c = map.get(id);
		return c == null ? null : c.getKeywords();
	}

	static {
		reload();

		ScheduledExecutorService scheduled = Executors
				.newScheduledThreadPool(1);
		scheduled.scheduleAtFixedRate(new Runnable() {
			public void run() {
				reload();
			}
		}, 60, 60, TimeUnit.SECONDS);
	}

	private static void reload() {
		log.info("ChannelIdName reload begin:" + urlChannelIdName);
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlChannelIdName);
			conn = (HttpURLConnection) url.openConnection();
			conn.addRequestProperty("host", url.getHost());
			conn.addRequestProperty("referer", url.getHost());
			conn.setDoInput(true);
			// Both timeouts are one second, so a slow server aborts the reload and the previous
			// map stays.
			conn.setReadTimeout(1000);
			conn.setConnectTimeout(1000);
			Properties properties = new Properties();
			// The file is decoded as GBK, and Properties resolves comments, escapes and duplicate
			// keys before the loop sees the entries.
			properties.load(new InputStreamReader(conn.getInputStream(), "GBK"));
			Map<Integer, ChannelIdName> tmpMap = new HashMap<Integer, ChannelIdName>(
					properties.size());
			for (Map.Entry<Object, Object> en : properties.entrySet()) {
				String v = (String) en.getValue();
				// Entries with this value suffix are dropped, so that field keeps its default
				// empty string.
				if (v.endsWith("废弃")) {
					continue;
				}
				String k = (String) en.getKey();
				int idx = k.indexOf('_');
				// The id is the text before the first underscore: "12_domain" and "12" both give
				// 12; a non-numeric prefix throws and abandons the whole reload.
				int chId = Integer.parseInt(idx == -1 ? k : k.substring(0, idx));
				ChannelIdName chl = tmpMap.get(chId);
				if (chl == null) {
					chl = new ChannelIdName(chId);
					tmpMap.put(chId, chl);
				}
				// Only the _domain and _keywords suffixes are recognised; any other key is taken
				// as the channel name.
				if (k.endsWith("_domain")) {
					chl.setDomain(v);
				} else if (k.endsWith("_keywords")) {
					chl.setKeywords(v);
				} else {
					chl.setName(v);
				}
			}
			// The new map is installed only after every property is processed, so a failed read
			// never leaves a half-filled map in use.
			map = tmpMap;
		} catch (IOException | RuntimeException e) {
			// Errors are logged at info level, and the current map is kept.
			log.info(StrUtils.ex2Str(e));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		log.info("ChannelIdName reload suucess!");
	}

	private int id;

	private String name = "";

	private String domain = "";

	private String keywords = "";

	public ChannelIdName() {
		super();
	}

	public ChannelIdName(int id) {
		super();
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
}
