/*
 * Logs the time between successive check calls whenever a gap exceeds a millisecond limit.
 * firstTime is reset on every check, so each call measures the interval since the previous check
 * or since construction. A log line names the first stack frame outside the check methods, so it
 * points at the real caller.
 */
package com.eltevel.utils.lang;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TimeStatic
{

	private static final Logger log           = Logger.getLogger(TimeStatic.class);
	/**
	 * Milliseconds allowed between checks before a log line is written.
	 */
	private static final long   DEFAULT_LIMIT = 100L;

	private long                firstTime;
	private long                limit         = DEFAULT_LIMIT;

	public static void main(String[] args)
	{
		TimeStatic ts = new TimeStatic();
		ts.check();
		// -1 is below any elapsed time, so this call always logs.
		ts.check(-1);
		ts.check();
	}

	public TimeStatic()
	{
		firstTime = System.currentTimeMillis();
	}

	public TimeStatic(long limit)
	{
		firstTime = System.currentTimeMillis();
		this.limit = limit;
	}

	public void check()
	{
		check(limit);
	}

	public void refresh()
	{
		// Integer.MAX_VALUE milliseconds is about 24.8 days, so in practice this only restarts the
		// timer.
		check(Integer.MAX_VALUE);
	}

	public void check(long limit)
	{
		check(limit, null);
	}

	public void check(long limit, String msg)
	{
		long nowMs = System.currentTimeMillis();
		long useTime = nowMs - firstTime;
		StackTraceElement ste = null;
		// The comparison is strict, so a gap exactly equal to the limit is not logged.
		if (useTime > limit)
		{
			// Frame 0 is this method. The loop then skips every frame named check, so a call from
			// check() reaches the caller after three frames. A call from refresh stops at refresh
			// itself.
			StackTraceElement[] steAll = (new Throwable()).getStackTrace();
			ste = steAll[1];
			for (int i = 2; "check".equals(ste.getMethodName()); i++)
			{
				ste = steAll[i];
			}
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			sb.append(ste.getFileName());
			sb.append(":");
			sb.append(ste.getMethodName());
			sb.append(":");
			sb.append(ste.getLineNumber());
			sb.append("]");
			sb.append("useTime:");
			sb.append(useTime);
			sb.append(!StringUtils.isEmpty(msg) ? ",msg:" + msg : "");
			log.info(sb.toString());
		}
		// The timer restarts whether or not a line was logged.
		firstTime = nowMs;
	}

	public long getFirstTime()
	{
		return firstTime;
	}
}
