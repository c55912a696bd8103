/*
 * Replays cache accesses from a source through a TimeCacheSimultor and groups them into buckets of
 * analysePeriod minutes. For each bucket it records hits, total accesses and the simulator's peak
 * cache count. Results are keyed by the bucket start, formatted as "dd HH:mm".
 */
package com.eltevel.utils.cache.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

public class CacheAnalyseUtil
{
	public static TreeMap<String,CacheExcueteInfo> analyseTimeCache(CacheDataSource source,int analysePeriod,int maxCacheCount,int cacheRefreshTime)
	{
		SimpleDateFormat sdf=new SimpleDateFormat("dd HH:mm");
		TimeCacheSimultor simulator=new TimeCacheSimultor(cacheRefreshTime);
		String currentTimeStr=null;
		long currentPeriod = 0;
		int total=0;
		int hitCount=0;
		TreeMap<String,CacheExcueteInfo>  res=new TreeMap<String,CacheExcueteInfo>();
		while(true)
		{
			CacheData data=source.getNext();
			if(data==null)
			{
				//最后一个节点没有写出去
				if(total!=0&&currentTimeStr!=null)
				{
					CacheExcueteInfo info=new CacheExcueteInfo();
					info.maxCachedElement=simulator.getMaxCacheCount();
					info.success=hitCount;
					info.total=total;
					res.put(currentTimeStr, info);
				}
				return res;
			}
			
			// Time is in seconds and floors to the bucket start: with a period of 15, time 4000
			// gives 4000/60=66, then 66/15=4, then 4*15*60=3600.
			long tmpPeriod=data.getTime()/60/analysePeriod*analysePeriod*60;
			
			
			if(tmpPeriod!=currentPeriod)
			{
				if(currentTimeStr!=null)
				{
					CacheExcueteInfo info=new CacheExcueteInfo();
					info.maxCachedElement=simulator.getMaxCacheCount();
					info.success=hitCount;
					info.total=total;
					res.put(currentTimeStr, info);
					// Resetting the peak makes each bucket report only its own maximum.
					simulator.clearMaxCacheCount();
					
					hitCount=0;
					total=0;
				}
				currentPeriod=tmpPeriod;
				Date dt=new Date(currentPeriod*1000);
				currentTimeStr=sdf.format(dt);
				
			}
			
			
			// The access is counted after any bucket switch, so it lands in the new bucket.
			boolean isHit=simulator.checkCacheAndCache(data.key,data.time);
			if(isHit)hitCount++;
			total++;
		}
		

	}

}
