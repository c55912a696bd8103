/*
 * Measures throughput. setStart records a start time and clears the counter, callers then add
 * runs, and setStop freezes the elapsed milliseconds. getSpeed and getInfo use that frozen total,
 * so they are only meaningful after setStop.
 */
package com.eltevel.utils.lang;

import java.util.Date;

public class SpeedMark
{
	Date startTime;
	int	 runCount;
	long totalTime;

	public SpeedMark()
	{
		setStart();
	}

	public int getRunCount()
	{
		return runCount;
	}

	public long getTotalTime()
	{
		return totalTime;
	}

	/**
	 * This resets only the start time and the count, so totalTime keeps its value from the
	 * previous setStop.
	 */
	public void setStart()
	{
		startTime = new Date();
		runCount = 0;
	}

	public int getTimeSpend()
	{
		// Whole seconds since setStart, truncated, and measured live rather than from totalTime.
		return (int) (System.currentTimeMillis() - startTime.getTime()) / 1000;
	}

	public void increase()
	{
		runCount++;
	}

	public void addCount(int count)
	{
		runCount += count;
	}

	public void setStop()
	{
		totalTime = (new Date().getTime() - startTime.getTime());
	}

	public float getSpeed()
	{
		float tcoun = ((float) runCount) * 1000;
		// Runs per second: 500 runs over 2000 ms gives 500*1000/2000 = 250. If totalTime is 0,
		// float division gives Infinity, or NaN when there are no runs.
		float speed = tcoun / totalTime;
		return speed;
	}

	private String getInfo()
	{
		float tcoun = ((float) runCount) * 1000;
		float speed = tcoun / totalTime;
		// The example above yields "250.0 times/sec totalTime:2.0".
		float ttime = (float) totalTime / 1000;
		StringBuilder res = new StringBuilder();
		res.append(speed);
		res.append(" times/sec");
		res.append(" totalTime:");
		res.append(ttime);
		return res.toString();
	}

	public String setStopAndGetInfo()
	{
		setStop();
		return getInfo();
	}
}
