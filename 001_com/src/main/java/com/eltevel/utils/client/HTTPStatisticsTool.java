/*
 * Counts HTTP calls per service, outcome and host, and records which hosts each service has
 * called, in static maps shared across the process. Callers hand in events through callStatistics
 * or its error and normal shortcuts, which queue the work on a small thread pool. Counts are
 * therefore updated asynchronously and may lag behind the call. getHTTPCallStatisticsInfo reads
 * and zeroes one counter, and getHTTPHosts returns the recorded hosts of a service.
 */
package com.eltevel.utils.client;

import com.eltevel.utils.lang.StrUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HTTPStatisticsTool {
    private static final Logger logger = Logger.getLogger(HTTPStatisticsTool.class);
    public static final String ERROR_TYPE = "error";
    public static final String NORMAL_TYPE = "normal";
    private static Map<String, AtomicInteger> httpStatisticsMap = new ConcurrentHashMap<String, AtomicInteger>(100);
    private static Map<String, Set<String>> servicesHttpMap = new ConcurrentHashMap<String, Set<String>>();
    /**
     * One core thread; a LinkedBlockingQueue adds extra threads, up to five, only once 200000
     * tasks are waiting. With the default policy, execute then throws RejectedExecutionException
     * to the caller.
     */
    private static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 5, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(200000));

    public static void callStatistics(final String serviceName, final String type, final String remoteAddr) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions inside the task are only logged, so a failed update never reaches
                    // the thread that made the HTTP call.
                    makeServersHTTPMap(serviceName, remoteAddr);
                    incrementCounter(HTTPStatisticsTool.toStatisticsKey(serviceName, type, remoteAddr));
                } catch (Exception e) {
                    logger.error(StrUtils.ex2Str(e));
                }
            }
        };
        threadPool.execute(command);
    }

    public static void callErrorStatistics(String serviceName, String remoteAddr) {
            callStatistics(serviceName, ERROR_TYPE, remoteAddr);
    }
    public static void callNormalStatistics(String serviceName, String remoteAddr) {
            callStatistics(serviceName, NORMAL_TYPE, remoteAddr);
    }

    private static void makeServersHTTPMap(String serviceName, String remoteAddr) {
        // Null or empty names are kept out of the host set, though run still increments the
        // counter for the same key.
        if (StringUtils.isEmpty(serviceName) || StringUtils.isEmpty(remoteAddr)) {
            return;
        }
        Set<String> serverHttpSet = servicesHttpMap.computeIfAbsent(serviceName, k -> ConcurrentHashMap.<String>newKeySet());
        if(!serverHttpSet.contains(remoteAddr)){
            serverHttpSet.add(remoteAddr);
        }
    }

    private static void incrementCounter(String key) {
        AtomicInteger counter = httpStatisticsMap.computeIfAbsent(key, k -> new AtomicInteger(0));
        // Stops at Integer.MAX_VALUE instead of wrapping to a negative count.
        if (counter.get() < Integer.MAX_VALUE)
            counter.incrementAndGet();
    }

    // returns the current count and resets it
    public static int getHTTPCallStatisticsInfo(String serviceName, String type, String remoteAddr) {
        try {
            String key = toStatisticsKey(serviceName, type, remoteAddr);
            // putIfAbsent returns the previous counter, so an unknown key yields 0 and leaves a
            // zero counter in the map for later reads.
            AtomicInteger counter = httpStatisticsMap.putIfAbsent(key, new AtomicInteger(0));
            return counter == null ? 0 : counter.getAndSet(0);
        } catch (Exception e) {
            logger.error(StrUtils.ex2Str(e));
            return 0;
        }
    }

    public static String toStatisticsKey(String serviceName, String type, String remoteAddr) {
        // For example, ("search", "error", "host1") gives "search_error_host1"; a null part
        // becomes the text "null".
        return serviceName + "_" + type + "_" + remoteAddr;
    }

    public static Set<String> getHTTPHosts(String serviceName) {
        // Returns the live concurrent set, not a copy, or null for a service never recorded.
        return servicesHttpMap.get(serviceName);
    }
}
