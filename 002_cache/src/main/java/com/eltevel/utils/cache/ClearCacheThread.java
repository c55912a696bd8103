/*
 * Runs as a background thread that polls the cache proxy's cache-center client for keys changed
 * since the last poll and clears those keys through the proxy. The constructor fixes the cache
 * names to watch and the poll interval from the proxy's config. run sleeps for that interval and
 * then calls work, repeating until shutdown clears the flag and interrupts the sleep.
 */
package com.eltevel.utils.cache;

import com.eltevel.refreshcenter.QueryUpdateResult;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class ClearCacheThread extends Thread {
	private static Logger logger = Logger.getLogger(ClearCacheThread.class); 
	boolean isRun;
	int cacheCenterConnectSpeed;
	private CacheProxy cacheProxy;
	long lastQueryTime=0;
	/**
	 * In LOCAL mode this is the live key view of the config's local map; otherwise it is a sorted
	 * copy of local and remote names taken once at construction.
	 */
	Set<String> cacheNames;
	public ClearCacheThread(CacheProxy cacheProxy) {
		// The suffix is the current millisecond count modulo 30, so names run from
		// ClearCacheThread0 to ClearCacheThread29 and may repeat.
		super("ClearCacheThread"+(new Date().getTime()%30));		
		logger.info("create "+getName());
		this.cacheProxy=cacheProxy;
		if (cacheProxy.config.cacheCenterType==CacheConstants.CACHE_CENTER_TYPE_LOCAL){
			TreeMap<String, CacheProxyConfig.LocalChacheConfig> localCaches=cacheProxy.config.localCaches;
			cacheNames=localCaches.keySet();
			logger.info("ClearCacheThread Only Clear Local ");
		}else{
			cacheNames=new TreeSet<String>();
			cacheNames.addAll(cacheProxy.config.localCaches.keySet());
			cacheNames.addAll(cacheProxy.remoteNameToConfig.keySet());
			logger.info("ClearCacheThread Clear Both");			
		}
		cacheCenterConnectSpeed=cacheProxy.config.cacheCenterConnectSpeed;
	}

	private void work() throws Exception{
		Date now=new Date();
		if (lastQueryTime==0){
			// The first poll looks back two intervals: with a speed of 30 and now at 1000000
			// seconds, it queries from 999940.
			lastQueryTime= now.getTime()/1000-cacheCenterConnectSpeed*2;
		}		
		TreeMap<String,QueryUpdateResult> cacheResults=cacheProxy.cacheCenterClient.queryUpdateData(lastQueryTime, cacheNames);
		logger.info("queryUpdateData... "+cacheResults.size());
		Iterator<String> keyIte=cacheResults.keySet().iterator();
		while(keyIte.hasNext()){
			String cacheName=keyIte.next();
			QueryUpdateResult result=cacheResults.get(cacheName);
			if (result.getKeys().size()>0)
				logger.info("clear "+cacheName+" "+result.getKeys().size());
			cacheProxy.doClearCache(cacheName, result.getKeys());
			// While a result carries a nonzero time, the cache is queried again from that time and
			// each batch is cleared, until a result returns 0.
			if (result.getTime()!=0){
				do{
					result=cacheProxy.cacheCenterClient.queryUpdateData(result.getTime(), cacheName);
					cacheProxy.doClearCache(cacheName, result.getKeys());
					logger.info("queryUpdateData get More time:"+result.getTime());
				}while(result.getTime()!=0);
			}			
		}
		// Uses the time captured before querying. This is skipped when work throws, so the next
		// poll repeats the same window.
		lastQueryTime= now.getTime()/1000;
	}
	public void run() {
		isRun=true;
		while (isRun){			
			try {
				Thread.sleep(1000*cacheCenterConnectSpeed);
			} catch (InterruptedException e) {}
			try {
				if (isRun) work();
			} catch (Exception e) {
				logger.error("ClearCacheThread.run work()",e);
			}
		}				
	}
	public void shutdown() {
		isRun=false;
		this.interrupt();
		logger.info("ClearCacheThread.shutdown ... ");
	}
}
