/*
 * Simulates a time-expiring cache to count hits: each lookup evicts stale entries, then reports
 * whether the key is still fresh, inserting it on a miss. A TreeMap finds entries by key, while a
 * queue of the same entries keeps them in insertion order for eviction.
 */
package com.eltevel.utils.cache.util;

import java.util.LinkedList;
import java.util.TreeMap;

public class TimeCacheSimultor
{
	private TreeMap<String,CacheData> caches=new TreeMap<String,CacheData>();
	private long refreshTime;
	
	TimeCacheSimultor(long refreshTime)
	{
		this.refreshTime=refreshTime;
	}
	
	private LinkedList<CacheData> queue=new LinkedList<CacheData>();
	
	public int getCacheCount()
	{
		return caches.size();
	}
	
	private int maxCount=0;
	public int getMaxCacheCount()
	{
		return maxCount;
	}
	public void clearMaxCacheCount()
	{
		maxCount=0;
	}
	
	/**
	 * Stops at the first fresh head entry, so it relies on entries being queued in nondecreasing
	 * time order.
	 */
	private void  checkNeekClear(long nowTime)
	{
		if(queue.size()>0)
		{
			while(true)
			{
				if(queue.size()==0)
					break;
				
				CacheData item=queue.getFirst();
				
				if(item.time+this.refreshTime<nowTime)
				{
					//过期的缓存项同时从缓存中移除
					caches.remove(item.key);
					queue.removeFirst();
				}
				else
				{
					break;
				}
					
			}
		}
	}
	
	/**
	 * With refreshTime 10 and a key cached at 0, a call at 5 hits; a call at 11 evicts it first,
	 * then re-caches it and misses.
	 */
	boolean checkCacheAndCache(String key,long time)
	{
		checkNeekClear(time);
		CacheData cacheData=caches.get(key);
		boolean isHit=false;
		if(cacheData==null)
		{
			cacheData=new CacheData();
			cacheData.key=key;
			cacheData.time=time;
			caches.put(key, cacheData);
			queue.addLast(cacheData);
		}
		else if(cacheData.getTime()+this.refreshTime>time)
		{
			isHit=true;
		}
		
		if(caches.size()>maxCount)
		{
			maxCount=caches.size();
		}
		
		return isHit;
	}
}
