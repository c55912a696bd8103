/*
 * Checks that a fresh ServerInfo reports a start time in yyyy-MM-dd HH:mm:ss form and an uptime of
 * zero hours and zero minutes.
 */
package com.eltevel.utils.server;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerInfoTest {

	@Test
	public void runInfoShowsStartAndUptime() {
		String info = new ServerInfo("s1").getRunInfo();
		assertTrue(info, info.matches("运行信息<br/>启动时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d 已经运行了:0小时 0分"));
	}
}
