package com.eltevel.utils.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.MemcachedClient;

import org.junit.Test;

import com.eltevel.test.LocalHttp;
import com.eltevel.utils.error.report.ErrorReportTest;
import com.eltevel.utils.error.report.MemcachedErrorHandler;
import com.eltevel.utils.error.report.XmemcachedErrorHandler;

public class BaseClientXTest {

	/**
	 * Minimal subclass whose safeCheck always passes.
	 */
	static class XClient extends BaseClientX {
		XClient(String addr) {
			super(addr);
		}

		@Override
		public boolean safeCheck() {
			return true;
		}
	}

	@Test
	public void xmemcachedPoolFromThePropertiesFile() throws Exception {
		// Port 0 lets LocalHttp pick a free port; the file sets pool mx's server, op timeout and
		// transcoder, plus a plain limit key.
		int port = LocalHttp.serve(0, "/x.properties", LocalHttp.text("memcache.mx.servers=127.0.0.1:11211\nmemcache.mx.opTimeout=3000\nmemcache.mx.transcoder=serializingTranscoder\nlimit=9\n"));
		XClient client = new XClient("http://127.0.0.1:" + port + "/x.properties");
		assertEquals(9, client.getIntPropValue("limit", 0));
		MemcachedClient mc = client.getMemCacheClient("mx");
		assertEquals(3000, mc.getOpTimeout());
		String key = "clientx_" + System.nanoTime();
		assertTrue(mc.set(key, 60, 42L));
		assertEquals(42L, (long) (Long) mc.get(key));
		// A second lookup by the same name returns the identical client instance.
		assertTrue(mc == client.getMemCacheClient("mx"));
	}

	@Test
	public void twoPoolsKeepTheirOwnServers() throws Exception {
		int port = LocalHttp.serve(0, "/two.properties", LocalHttp.text("memcache.up.servers=127.0.0.1:11211\nmemcache.down.servers=127.0.0.1:1\n"));
		XClient client = new XClient("http://127.0.0.1:" + port + "/two.properties");
		MemcachedClient up = client.getMemCacheClient("up");
		// Pool down points at port 1, where nothing listens, and creating it must not disturb pool
		// up.
		client.getMemCacheClient("down");
		String key = "clientx2_" + System.nanoTime();
		assertTrue(up.set(key, 60, "v"));
		assertEquals("v", up.get(key));
	}

	@Test(timeout = 30000)
	public void aProgramWithClientsEndsWhenItsMainDoes() throws Exception {
		int port = LocalHttp.serve(0, "/end.properties", LocalHttp.text("limit=7\n"));
		// The child JVM prints limit as its last line, and runJava waits for it to exit, so
		// passing within the timeout shows the program ended once main returned.
		assertEquals("7", LocalHttp.runJava(BaseClientXTest.class, "http://127.0.0.1:" + port + "/end.properties"));
	}

	public static void main(String[] args) {
		// An ExampleClient is created too, so both client kinds exist when main returns.
		new ExampleClient(args[0]);
		System.out.println(new XClient(args[0]).getIntPropValue("limit", 0));
	}

	@Test
	public void getErrorsAreCountedAndIoErrorsReported() throws Exception {
		XmemcachedErrorHandler handler = new XmemcachedErrorHandler();
		handler.setMemName("e1");
		handler.setRemoteAddr("127.0.0.1:11311");
		// Only get is registered for statistics, so the set failure below adds to no counter.
		handler.addNeedStatMemCmds(MemCmd._get);
		handler.handleErrorOnGet(new IOException("refused e1"), "k1");
		handler.handleErrorOnGet(new TimeoutException("slow"), new String[] { "k2", "k3" });
		handler.handleErrorOnSet(new IOException("set e1"), "k4");
		StatisticsReport report = handler.getStatistics().get(0);
		assertEquals("get", report.getStatisticsName());
		// The report's remote address is the pool name e1, while the logged error line carries the
		// real host and port.
		assertEquals("e1", report.getRemoteAddr());
		// The two get failures count 2, the multi-key call counting once, and reading the
		// statistics resets them, so the next read gives 0.
		assertEquals(2, report.getCounter());
		assertEquals(0, handler.getStatistics().get(0).getCounter());
		String line = ErrorReportTest.lineWith(ErrorReportTest.reportFile(System.getProperty("user.home") + "/logs/errorReport"), "refused e1");
		// The get IOException is appended to the errorReport log under user.home; its line ends
		// with the memcached tag, server address, command and key, and the exception text.
		assertTrue(line, line.endsWith("||memcached||127.0.0.1:11311||-1||get,k1||java.io.IOException: refused e1"));

		// set to count every command: each command is reported
		XmemcachedErrorHandler all = new XmemcachedErrorHandler();
		// With all set, every command gets a report, not only the registered ones.
		all.setAll(true);
		all.handleErrorOnSet(new TimeoutException("slow"), "k5");
		assertCounts("set", all.getStatistics());
		MemcachedErrorHandler whalin = new MemcachedErrorHandler();
		whalin.setAll(true);
		// The older-client handler takes an extra first argument, here null, and counts the same
		// way.
		whalin.handleErrorOnDelete(null, new TimeoutException("slow"), "k6");
		assertCounts("delete", whalin.getStatistics());
	}

	/** One report for each command, a count of one for the command named. */
	static void assertCounts(String counted, List<StatisticsReport> reports) {
		// The assertion message names the command whose count is off.
		assertEquals(MemCmd.values().length, reports.size());
		for (StatisticsReport report : reports) {
			assertEquals(report.getStatisticsName(), report.getStatisticsName().equals(counted) ? 1 : 0, report.getCounter());
		}
	}
}
