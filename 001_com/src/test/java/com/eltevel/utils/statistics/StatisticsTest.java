/*
 * Checks the time monitor, the max tracker and the percent helpers against worked figures. Calls
 * of 10 and 21 ms plus two errors give 2/4, 50.00% and 15.50 ms, which is (10+21)/2, so errors
 * stay out of the average. Two more errors give 4 of 6, 66.67%, and a zero divisor yields zero.
 */
package com.eltevel.utils.statistics;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import com.eltevel.utils.math.BigDecimalUtils;

public class StatisticsTest {

	@Test
	public void perMinuteFigures() {
		StatisticsTimeMonitor monitor = new StatisticsTimeMonitor("db");
		assertEquals("db:0/0,0%,0ms", monitor.msg());
		monitor.exeNormal(10);
		monitor.exeNormal(21);
		monitor.exeError();
		monitor.exeError();
		assertEquals("db:2/4,50.00%,15.50ms", monitor.msg());
		monitor.exeError();
		monitor.exeError();
		assertEquals("66.67%", monitor.getErrorPercent());
		monitor.clear();
		assertEquals(0, monitor.getAllNums());

		StatisticsMaxInt max = new StatisticsMaxInt();
		max.compare(3);
		max.compare(-1);
		assertEquals(3, max.getMaxInt());

		assertEquals("0%", BigDecimalUtils.percent(0, 0));
		assertEquals("50.00%", BigDecimalUtils.percent(30000000, 60000000));
		assertEquals(BigDecimal.ZERO, BigDecimalUtils.divide(5, 0));
	}
}
