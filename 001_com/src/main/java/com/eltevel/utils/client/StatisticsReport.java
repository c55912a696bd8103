/*
 * Mutable holder for one distributed monitoring report: a statistic name, the remote endpoint it
 * came from as address and port, and an int count, set and read through plain accessors.
 */
package com.eltevel.utils.client;

/**
 * 分布式监控汇报实体
 *
 */
public class StatisticsReport {

	/* 统计项目名称，如: SLOWQUERY*/
	private String statisticsName;
	
	/*ADDR:PORT*/
	private String remoteAddr;
	
	/*统计值*/
	private int counter;

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public String getStatisticsName() {
		return statisticsName;
	}

	public void setStatisticsName(String statisticsName) {
		this.statisticsName = statisticsName;
	}
	
	
}
