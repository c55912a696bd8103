/*
 * Keeps one outgoing queue of "add" reports, drained by a single background thread started with
 * startUp, while queries run synchronously on the caller's thread.
 */
package com.eltevel.refreshcenter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.eltevel.utils.client.HTTPLongClient;
import com.eltevel.utils.lang.StrUtils;

/**
 * 缓存中心客户端: 把本机清除的key报给缓存中心, 并查询其他服务器清除的key。
 * 协议: 向缓存中心的url POST 表单, act=add (cacheName, key, type) 或 act=query (cacheName, time),
 * 查询返回 JSON {"keys":[...],"time":下一页时间或0}。没有配置url时什么也不做。
 */
public class RefreshCenterClient {

	private static final Logger logger = Logger.getLogger(RefreshCenterClient.class);

	private final String url;

	/**
	 * Delay in seconds between retries of a failed report; default 1.
	 */
	private int connentSpeed = 1;

	/**
	 * Unbounded queue, so reports pile up in memory while the centre is unreachable or before
	 * startUp runs.
	 */
	private final BlockingQueue<Map<String, Object>> updates = new LinkedBlockingQueue<Map<String, Object>>();

	private Thread sender;

	public RefreshCenterClient(String url) {
		this.url = url;
	}

	public void setConnentSpeed(int seconds) {
		this.connentSpeed = seconds;
	}

	public synchronized void startUp() {
		// Repeat calls do nothing while a sender exists.
		if (url == null || sender != null) {
			return;
		}
		sender = new Thread("RefreshCenterClient") {
			public void run() {
				while (!isInterrupted()) {
					Map<String, Object> update;
					try {
						update = updates.take();
					} catch (InterruptedException e) {
						return;
					}
					// The same update is retried until it succeeds, keeping reports in order; a
					// lasting failure holds back every later report.
					while (!send(update)) {
						try {
							// Multiplying by 1000L turns seconds into milliseconds in long
							// arithmetic, avoiding int overflow.
							Thread.sleep(connentSpeed * 1000L);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		};
		sender.setDaemon(true);
		sender.start();
	}

	public synchronized void shutdown() {
		if (sender != null) {
			// Interrupting ends the wait or retry sleep; nulling the field lets a later startUp
			// create a new thread, and queued reports are kept for it.
			sender.interrupt();
			sender = null;
		}
	}

	/**
	 * 记录清除的key, 由后台线程报给缓存中心
	 */
	public void addUpdateData(String cacheName, Object key, int type) {
		if (url == null) {
			return;
		}
		// Each report is its own form map, so later queue changes cannot alter one already
		// enqueued.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("act", "add");
		params.put("cacheName", cacheName);
		params.put("key", key);
		params.put("type", type);
		updates.offer(params);
	}

	private boolean send(Map<String, Object> params) {
		try {
			// Any exception counts as failure and is logged; the response body is ignored.
			HTTPLongClient.getUrlContent(url, false, params, "UTF-8");
			return true;
		} catch (Exception e) {
			logger.error("RefreshCenterClient send " + params + " failed: " + StrUtils.ex2Str(e));
			return false;
		}
	}

	/**
	 * 自 sinceSeconds 起各缓存清除的key
	 */
	public TreeMap<String, QueryUpdateResult> queryUpdateData(long sinceSeconds, Set<String> cacheNames) {
		// TreeMap keeps results ordered by cache name; each cache gets one page starting at the
		// same time.
		TreeMap<String, QueryUpdateResult> results = new TreeMap<String, QueryUpdateResult>();
		if (url == null) {
			return results;
		}
		for (String cacheName : cacheNames) {
			results.put(cacheName, queryUpdateData(sinceSeconds, cacheName));
		}
		return results;
	}

	/**
	 * 自 time 起一个缓存清除的key (一页)
	 */
	public QueryUpdateResult queryUpdateData(long time, String cacheName) {
		QueryUpdateResult result = new QueryUpdateResult();
		if (url == null) {
			return result;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("act", "query");
		params.put("cacheName", cacheName);
		params.put("time", time);
		// Unlike send, a failed request or unexpected JSON reaches the caller as an exception.
		JSONObject json = (JSONObject) JSONValue.parse(HTTPLongClient.getUrlContent(url, false, params, "UTF-8"));
		result.getKeys().addAll((JSONArray) json.get("keys"));
		// A time of 0 means no further page; otherwise it is the start for the next call.
		result.setTime(((Number) json.get("time")).longValue());
		return result;
	}
}
