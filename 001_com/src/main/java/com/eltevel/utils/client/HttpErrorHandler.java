/*
 * Counts errors by the name of the method at the top of their stack trace, keeping one atomic
 * counter per name in a concurrent map. handle feeds the counters, getErrorStatisticsInfo reads
 * and resets one, and getStatistics copies all of them into reports.
 */
package com.eltevel.utils.client;

import com.eltevel.utils.lang.StrUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class HttpErrorHandler {
	private static final Logger logger = Logger.getLogger(HttpErrorHandler.class);
	private boolean isNeed = false;
	private Map<String, AtomicInteger> statisticsMap = new ConcurrentHashMap<String, AtomicInteger>(20);

	public List<StatisticsReport> getStatistics() {
		List<StatisticsReport> httpErrorStatistics = new LinkedList<StatisticsReport>();
		// ConcurrentHashMap iteration is weakly consistent, so counts taken here can lag
		// concurrent increments.
		for (Map.Entry<String, AtomicInteger> statistics:statisticsMap.entrySet()) {
			String key = statistics.getKey();
			AtomicInteger errorCounter = statistics.getValue();
			StatisticsReport statisticsReport = new StatisticsReport();
			statisticsReport.setStatisticsName(key);
			statisticsReport.setCounter(errorCounter == null ? 0 : errorCounter.get());
			httpErrorStatistics.add(statisticsReport);
		}
		return httpErrorStatistics;
	}

	public int getErrorStatisticsInfo(String key) {
		try {
			// A new key gets a zero counter and returns 0. An existing key returns its count and
			// restarts at zero, so three errors yield 3, then 0.
			AtomicInteger errorCounter = statisticsMap.putIfAbsent(key, new AtomicInteger(0));
			return errorCounter == null ? 0 : errorCounter.getAndSet(0);
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
		}
		return 0;
	}

	public void handle(Throwable error){
		try {
			// errors are counted per name of the method that threw them
			String key = error.getStackTrace()[0].getMethodName();
			incrementCounter(key);
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
		}
	}

	private void incrementCounter(String key) {
		// computeIfAbsent is atomic, so threads whose first error shares a name share one counter.
		AtomicInteger counter = statisticsMap.computeIfAbsent(key, k -> new AtomicInteger(0));
		counter.incrementAndGet();
	}
}
