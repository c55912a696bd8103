/*
 * Counts memcached client errors per command and forwards I/O failures to an error reporter. The
 * client calls the handleErrorOn* callbacks. The get, set, delete and flush callbacks pass an
 * IOException, with its command and key text, to ToodouErrorTool.reportError. When that command is
 * tracked (isAll, or listed in needStatMemCmds), they then increment an AtomicInteger in
 * statisticsMap stored under the key memName_cmd. getStatistics drains those counters, so each
 * call reports the errors seen since the previous call. Init and stats errors are neither reported
 * nor counted.
 */
package com.eltevel.utils.error.report;

import com.whalin.MemCached.ErrorHandler;
import com.whalin.MemCached.MemCachedClient;
import com.eltevel.utils.client.MemCmd;
import com.eltevel.utils.client.StatisticsReport;
import com.eltevel.utils.lang.StrUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MemcachedErrorHandler implements ErrorHandler {
	private static final Logger logger = Logger
			.getLogger(MemcachedErrorHandler.class);
	private static final String typeName = "memcached";
	/**
	 * Shared between the callback threads that increment and the caller of getStatistics that
	 * resets; ConcurrentHashMap lets both run without extra locking.
	 */
	private Map<String, AtomicInteger> statisticsMap = new ConcurrentHashMap<String, AtomicInteger>(
			20);
	private String memName;
	private String remoteAddr;
	/**
	 * Commands whose errors are counted; consulted only while isAll is false.
	 */
	private Set<MemCmd> needStatMemCmds = new HashSet<MemCmd>(7);
	private boolean isAll = false;

	public List<StatisticsReport> getStatistics() {
		if (!isAll && CollectionUtils.isEmpty(needStatMemCmds)) {
			return Collections.emptyList();
		}
		List<StatisticsReport> reportList = new LinkedList<StatisticsReport>();
		// With isAll every MemCmd constant is listed, so commands that never failed appear with a
		// counter of 0.
		for (MemCmd action : isAll ? EnumSet.allOf(MemCmd.class) : needStatMemCmds) {
			StatisticsReport report = new StatisticsReport();
			report.setStatisticsName(action.getCmd());
			report.setRemoteAddr(memName);
			// Reading the counter also resets it, so a second getStatistics call right after the
			// first reports zeros.
			report.setCounter(getErrorStatisticsInfo(memName, action.getCmd()));
			reportList.add(report);
		}

		return reportList;
	}

	public int getErrorStatisticsInfo(String memName, String cmd) {
		int counter = 0;
		try {
			String key = toStatisticsKey(memName, cmd);
			counter = clearCounter(key);
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
		}
		return counter;
	}

	private int clearCounter(String key) {
		// For a key never seen, putIfAbsent returns null, stores a fresh zero counter and 0 is
		// returned. Otherwise getAndSet(0) takes the count and resets it in one atomic step, so a
		// racing increment lands in either this report or the next; e.g. 5 pending gives 5 now and
		// leaves 0.
		AtomicInteger count = statisticsMap.putIfAbsent(key, new AtomicInteger(0));
		return count == null ? 0 : count.getAndSet(0);
	}

	@Override
	public void handleErrorOnInit(MemCachedClient client, Throwable error) {
		// 初始化错误无需处理

	}
	
	@Override
	public void handleErrorOnGet(MemCachedClient client, Throwable error,
			String key) {
		// Only I/O failures go to the reporter, but the counting below runs for any Throwable.
		if (error instanceof IOException) {
			ToodouErrorTool.reportError(MemcachedErrorHandler.typeName,
					remoteAddr, error, MemCmd._get.getCmd(), key);
		}
		if (isAll || needStatMemCmds.contains(MemCmd._get)) {
			callStatistics(memName, MemCmd._get.getCmd(), new String[] {});
		}
	}

	@Override
	public void handleErrorOnGet(MemCachedClient client, Throwable error,
			String[] keys) {
		// Keys are reported as one comma-joined string, e.g. {"a","b"} becomes "a,b".
		if (error instanceof IOException) {
			ToodouErrorTool.reportError(MemcachedErrorHandler.typeName,
					remoteAddr, error, MemCmd._get.getCmd(),
					StringUtils.join(keys, ","));
		}
		if (isAll || needStatMemCmds.contains(MemCmd._get)) {
			callStatistics(memName, MemCmd._get.getCmd(), new String[] {});
		}
	}

	@Override
	public void handleErrorOnSet(MemCachedClient client, Throwable error,
			String key) {
		if (error instanceof IOException) {
			ToodouErrorTool.reportError(MemcachedErrorHandler.typeName,
					remoteAddr, error, MemCmd._set.getCmd(), key);
		}
		if (isAll || needStatMemCmds.contains(MemCmd._set)) {
			callStatistics(memName, MemCmd._set.getCmd(), new String[] {});
		}

	}

	@Override
	public void handleErrorOnDelete(MemCachedClient client, Throwable error,
			String key) {
		if (error instanceof IOException) {
			ToodouErrorTool.reportError(MemcachedErrorHandler.typeName,
					remoteAddr, error, MemCmd._delete.getCmd(), key);
		}
		if (isAll || needStatMemCmds.contains(MemCmd._delete)) {
			callStatistics(memName, MemCmd._delete.getCmd(), new String[] {});
		}

	}

	@Override
	public void handleErrorOnFlush(MemCachedClient client, Throwable error) {
		if (error instanceof IOException) {
			ToodouErrorTool.reportError(MemcachedErrorHandler.typeName,
					remoteAddr, error, MemCmd._flush.getCmd());
		}
		if (isAll || needStatMemCmds.contains(MemCmd._flush)) {
			callStatistics(memName, MemCmd._flush.getCmd(), new String[] {});
		}

	}

	@Override
	public void handleErrorOnStats(MemCachedClient client, Throwable error) {
		// do nothing
	}

	public void setNeedStatMemCmds(Set<MemCmd> needStatMemCmds) {
		// Keeps the caller's set instance, so later addNeedStatMemCmds calls add into that same
		// set.
		this.needStatMemCmds = needStatMemCmds;
	}

	public void addNeedStatMemCmds(MemCmd memcmd) {
		this.needStatMemCmds.add(memcmd);
	}

	public boolean isAll() {
		return isAll;
	}

	public void setAll(boolean isAll) {
		this.isAll = isAll;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public void callStatistics(String memName, String cmd, String... param) {
		try {
			// Exceptions from building the key or counting are logged here instead of being thrown
			// back into the client callback.
			incrementCounter(toStatisticsKey(memName, cmd));
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
		}
	}

	private void incrementCounter(String key) {
		AtomicInteger count = this.statisticsMap.computeIfAbsent(key, k -> new AtomicInteger(0));
		// Stops at Integer.MAX_VALUE so the counter does not wrap to a negative value.
		if (count.get() < Integer.MAX_VALUE) {
			count.incrementAndGet();
		}
	}

	public static String toStatisticsKey(String memName, String cmd) {
		// E.g. memName "cacheA" and cmd "get" give "cacheA_get"; a null memName yields "null_get".
		return memName + "_" + cmd;
	}

	/**
	 * @return the memName
	 */
	public String getMemName() {
		return memName;
	}

	/**
	 * @param memName
	 *            the memName to set
	 */
	public void setMemName(String memName) {
		this.memName = memName;
	}
	

}
