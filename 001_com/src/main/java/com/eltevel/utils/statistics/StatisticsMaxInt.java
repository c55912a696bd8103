/*
 * Tracks the largest int passed to compare, starting from zero, so negative inputs never lower it.
 */
package com.eltevel.utils.statistics;

import com.eltevel.utils.lang.BaseObject;

import org.apache.log4j.Logger;

public class StatisticsMaxInt extends BaseObject<StatisticsMaxInt>{

	private static final long serialVersionUID = 8373700809590495772L;
	private static final Logger log=Logger.getLogger(StatisticsMaxInt.class);
	private int maxInt=0;
	
	public StatisticsMaxInt()
	{
	}
	
	/**
	 * Returns the running maximum, e.g. compare(5) then compare(3) both return 5.
	 */
	public int compare(int n)
	{
		maxInt=Math.max(maxInt, n);
		return maxInt;
	}
	
	public int getMaxInt()
	{
		return maxInt;
	}
	
	
	
}
