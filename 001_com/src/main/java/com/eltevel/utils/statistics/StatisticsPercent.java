/*
 * Counts how many recorded events were true out of all events and, once per refreshTime on its own
 * scheduler thread, logs the name, both counts and their percentage, then resets them. Callers
 * record through increment, incrementTrue or incrementFalse, and the counters are atomic so
 * several threads may record at once.
 */
package com.eltevel.utils.statistics;

import com.eltevel.utils.lang.BaseObject;
import com.eltevel.utils.lang.StrUtils;
import com.eltevel.utils.math.BigDecimalUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class StatisticsPercent extends BaseObject<StatisticsPercent> {
	private static final long serialVersionUID = 3679427541312631257L;
	private static final Logger log=Logger.getLogger(StatisticsPercent.class);
	private AtomicInteger num=new AtomicInteger(0);
	private AtomicInteger totalNum=new AtomicInteger(0);
	private int refreshTime=60;//秒
	public StatisticsPercent()
	{
		this("default");
	}
	public StatisticsPercent(Class<?> clazz)
	{
		this(clazz.getSimpleName());
	}
	/**
	 * name only labels the log line; each instance starts its own single-thread scheduler, first
	 * firing after refreshTime seconds.
	 */
	public StatisticsPercent(final String name)
	{
		Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable(){

			@Override
			public void run() {
				// A RuntimeException is caught and logged because an uncaught one would stop
				// scheduleAtFixedRate from running again.
				try {
					log.info(name+","+num+","+totalNum+","+BigDecimalUtils.percent(num.intValue(), totalNum.intValue()));
					clear();
				}catch (RuntimeException e) {
					log.info(StrUtils.ex2Str(e));
				}
				
			}
			
		}, refreshTime, refreshTime,TimeUnit.SECONDS);
	}
	public void increment(boolean truth)
	{
		if(truth)
		{
			num.incrementAndGet();
		}
		totalNum.incrementAndGet();
	}
	/**
	 * A true event also counts toward the total, e.g. incrementTrue(3) then incrementFalse(1)
	 * gives 3 of 4.
	 */
	public void incrementTrue(int truthNum)
	{
		num.addAndGet(truthNum);
		totalNum.addAndGet(truthNum);
	}
	public void incrementFalse(int falseNum)
	{
		totalNum.addAndGet(falseNum);
	}
	public void clear()
	{
		num=new AtomicInteger(0);
		totalNum=new AtomicInteger(0);
	}
	
	
	
}
