/*
 * Aggregates outcomes for one named operation: exeNormal records a success with its elapsed
 * milliseconds, exeError records a failure without time. Each minute a dedicated scheduler thread
 * logs msg() and then zeros all three counters, so every log line covers only the last interval.
 * main shows the pattern of timing a block and reporting either branch.
 */
package com.eltevel.utils.statistics;

import com.eltevel.utils.lang.StrUtils;
import com.eltevel.utils.math.BigDecimalUtils;

import java.math.BigDecimal;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class StatisticsTimeMonitor {
	private static final Logger log=Logger.getLogger(StatisticsTimeMonitor.class);
	private String name;
	private AtomicInteger errorNums=new AtomicInteger(0);
	private AtomicInteger allNums=new AtomicInteger(0);
	private AtomicLong exeTimes=new AtomicLong(0);
	private static StatisticsTimeMonitor stm=new StatisticsTimeMonitor("tvp times");
	public static void main(String[] args)
	{
		long startTime=System.currentTimeMillis();
		try
		{  
			stm.exeNormal(System.currentTimeMillis()-startTime);
			
		}catch (Exception e) {
			stm.exeError();
		}
	}
	
	
	
	
	
	public StatisticsTimeMonitor(String name)
	{
		this.name=name;
		Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable(){

			@Override
			public void run() {
				// Catching RuntimeException keeps the periodic task alive, since an escaped
				// exception would cancel further runs.
				try {
					log.info(msg());
					clear();
				}catch (RuntimeException e) {
					log.info(StrUtils.ex2Str(e));
				}
				
			}
			
		}, 60, 60,TimeUnit.SECONDS);
	}
	
	public String msg()
	{
		// Produces name:errors/all, then the error percentage, then the average time with an ms
		// suffix.
		return name+":"+this.errorNums+"/"+this.allNums+","+this.getErrorPercent()+","+this.getAverageExeTime()+"ms";
	}
	public void exeNormal(long exeTime)
	{
		this.allNums.incrementAndGet();
		this.exeTimes.addAndGet(exeTime);
	}
	public void exeError()
	{
		this.allNums.incrementAndGet();
		this.errorNums.incrementAndGet();
	}
	public void clear()
	{
		this.errorNums.set(0);
		this.allNums.set(0);
		this.exeTimes.set(0);
	}
	
	
	
	public String getErrorPercent() 
	{
		return BigDecimalUtils.percent(this.errorNums.intValue(), this.allNums.intValue());
	}

	public BigDecimal getAverageExeTime()
	{
		// Total time is divided by successful calls only, because failures add no time; e.g. 3
		// successes totalling 90 ms plus 1 error give 90/3 = 30.
		return BigDecimalUtils.divide(this.exeTimes.intValue(), this.allNums.intValue()-this.errorNums.intValue());
	}

	public String getName() {
		return name;
	}

	public int getErrorNums() {
		return errorNums.intValue();
	}

	public int getAllNums() {
		return allNums.intValue();
	}
	
	
	
}
