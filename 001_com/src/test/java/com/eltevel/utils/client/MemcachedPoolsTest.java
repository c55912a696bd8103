package com.eltevel.utils.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import net.rubyeye.xmemcached.MemcachedClient;

import org.junit.Test;

import com.eltevel.test.LocalHttp;
import com.eltevel.test.LocalHttp.Req;
import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

/** Memcached pools configured from a properties file served over HTTP, with memcached on 127.0.0.1. */
public class MemcachedPoolsTest {

	/**
	 * Current file text, volatile because the HTTP server thread reads it while the test thread
	 * rewrites it between reloads.
	 */
	private volatile String props;

	private String serveProps(String path) throws IOException {
		// The answer returns props at request time, so the next fetch sees later edits.
		int port = LocalHttp.serve(0, path, new LocalHttp.Answer() {
			public String answer(Req req) {
				return props;
			}
		});
		return "http://127.0.0.1:" + port + path;
	}

	/** Runs the client's 60-second task now. */
	static void runTask(Object client, String name) throws Exception {
		// getDeclaredMethod searches BaseClient alone, so the name must be declared there;
		// setAccessible opens it even when private.
		Method m = BaseClient.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(client);
	}

	static class ServiceClient extends BaseClient {
		ServiceClient(String addr) {
			super(addr, "svc", "1.0");
		}

		@Override
		public boolean safeCheck() {
			return true;
		}
	}

	@Test
	public void poolsFromThePropertiesFileAndTheirReload() throws Exception {
		String key = "pools_" + System.nanoTime();
		props = "memcache.p1.servers=127.0.0.1:11211\nmemcache.p1.initConn=1\nmemcache.p1.minConn=1\nmemcache.p1.socketTO=1000\n"
				+ "xmemcache.x1.servers=127.0.0.1:11211\nname=value\nsize=12\nbad=x\n";
		ExampleClient client = new ExampleClient(serveProps("/pools.properties"));
		assertEquals("value", client.getPropValue("name"));
		assertEquals("dflt", client.getPropValue("none", "dflt"));
		assertEquals(12, client.getIntPropValue("size", 1));
		// bad=x is not a number, so the default 1 comes back.
		assertEquals(1, client.getIntPropValue("bad", 1));

		MemCachedClient whalin = client.getMemCacheClient("p1");
		assertTrue(whalin.set(key, "v1"));
		assertEquals("v1", whalin.get(key));

		MemcachedClientAdapter adapter = client.getMemCacheClientAdapter("p1");
		// A memcache.* pool yields the adapter for the whalin client, and an xmemcache.* pool the
		// xmemcached one.
		assertTrue(adapter instanceof OmemcachedClientAdapterImpl);
		adapter.set(key + "_a", "a", new Date(60 * 1000));
		assertEquals("a", adapter.getString(key + "_a"));

		MemcachedClientAdapter x1 = client.getMemCacheClientAdapter("x1");
		assertTrue(x1 instanceof XmemcachedClientAdapterImpl);
		XmemCachedOperHandler counted = new XmemCachedOperHandler();
		counted.addNeedStatMemCmds(MemCmd._set);
		// With set and delete registered, the handler counts them in MemcachedStatisticsTool under
		// the pool name x1.
		counted.addNeedStatMemCmds(MemCmd._delete);
		((XmemcachedClientAdapterImpl) x1).setOperHandler(counted);
		x1.set(key + "_d", "d", new Date(60 * 1000));
		x1.delete(key + "_d");
		assertEquals(1, MemcachedStatisticsTool.getCallStatisticsInfo("x1", "set"));
		assertEquals(1, MemcachedStatisticsTool.getCallStatisticsInfo("x1", "delete"));
		x1.set(key + "_x", "x", new Date(60 * 1000));
		assertEquals("x", x1.get(key + "_x"));

		// a changed file re-applies servers: p1 to a closed port, x1 rebuilt from the new properties
		props = props.replace("memcache.p1.servers=127.0.0.1:11211", "memcache.p1.servers=127.0.0.1:1")
				.replace("xmemcache.x1.servers=127.0.0.1:11211", "xmemcache.x1.servers=127.0.0.1:11211\nxmemcache.x1.opTimeout=1234\nxmemcache.x1.reload=true");
		runTask(client, "checkPropAddr");
		// The reload points the existing named SockIOPool at the closed port, so the old client
		// object now misses the key.
		assertArrayEquals(new String[] { "127.0.0.1:1" }, SockIOPool.getInstance("p1").getServers());
		assertNull(whalin.get(key));
		MemcachedClientAdapter rebuilt = client.getMemCacheClientAdapter("x1");
		// A changed opTimeout with reload=true yields a new adapter, and the value stored earlier
		// is still read through it because the server is the same.
		assertNotSame(x1, rebuilt);
		MemcachedClient xm = (MemcachedClient) rebuilt.getMemcached();
		assertEquals(1234, xm.getOpTimeout());
		assertEquals("x", rebuilt.get(key + "_x"));

		props = props.replace("memcache.p1.servers=127.0.0.1:1", "memcache.p1.servers=127.0.0.1:11211");
		runTask(client, "checkPropAddr");
		// Pointing p1 back at 11211 restores reads through the same client object, since the value
		// stayed on the server.
		assertEquals("v1", whalin.get(key));
	}

	@Test
	public void monitoringReportReachesTheReportServer() throws Exception {
		int reportPort = 18000 + (int) (System.nanoTime() % 1000);
		// Runs the stub ReportServer.java as a single source file in a child JVM, with errors
		// merged into its output.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "../stubs/ReportServer.java",
				String.valueOf(reportPort)).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
			// Blocks until the banner is printed, so the server is listening before any report is
			// sent.
			assertTrue(out.readLine().startsWith("report server on"));
			final int httpPort = LocalHttp.serve(0, "/svc", new LocalHttp.Answer() {
				public String answer(Req req) {
					// A query string makes the answer throw, and LocalHttp turns that into a 500
					// reply.
					if (req.query != null) {
						throw new IllegalStateException("fails");
					}
					return "fine";
				}
			});
			props = "xmemcache.m1.servers=127.0.0.1:11211\nreportAddr=http://127.0.0.1:" + reportPort + "/report\n"
					+ "memStatistics=true\nhttpStatistics=true\n";
			ServiceClient client = new ServiceClient(serveProps("/report.properties"));
			MemcachedClientAdapter m1 = client.getMemCacheClientAdapter("m1");
			m1.get("report_a");
			m1.get("report_b");
			HTTPLongClientEx http = client.newInstanceHTTPLongClient(2000);
			assertEquals("fine", http.geturlcontent("http://127.0.0.1:" + httpPort + "/svc", true, "UTF-8"));
			assertEquals("fine", http.geturlcontent("http://127.0.0.1:" + httpPort + "/svc", true, "UTF-8"));
			try {
				// The query call is expected to fail; only its count in the error report matters.
				http.geturlcontentEx("http://127.0.0.1:" + httpPort + "/svc?x=1", true, "UTF-8");
			} catch (RuntimeException expected) {
			}
			Thread.sleep(300); // the HTTP statistics are counted on a pool thread

			runTask(client, "collectReport");
			String report = out.readLine();
			assertTrue(report, report.startsWith("report {"));
			// Two gets on m1 count 2 calls, while the error report still lists get with 0
			// failures.
			assertTrue(report, report.contains("\"memcachedCallReports\":[{\"statisticsName\":\"get\",\"remoteAddr\":\"m1\",\"counter\":2}]"));
			assertTrue(report, report.contains("\"memcachedErrorReport\":[{\"statisticsName\":\"get\",\"remoteAddr\":\"m1\",\"counter\":0}]"));
			assertTrue(report, report.contains("\"httpCallReport\":[{\"statisticsName\":\"normal\",\"remoteAddr\":\"127.0.0.1\",\"counter\":2}]"));
			assertTrue(report, report.contains("\"httpErrorReport\":[{\"statisticsName\":\"error\",\"remoteAddr\":\"127.0.0.1\",\"counter\":1}]"));
			assertTrue(report, report.contains("\"serviceName\":\"svc\"") && report.contains("\"version\":\"1.0\""));
		} finally {
			server.destroy();
		}
	}

	@Test
	public void unreachableReportServerIsOnlyLogged() {
		// Neither a closed port nor a malformed URL may throw; the test passes simply by
		// returning.
		ReportServerClient.sendReport("http://127.0.0.1:1/report", new ReportSummary("app"));
		ReportServerClient.sendReport("not a url", new ReportSummary("app"));
	}

	@Test
	public void countsAreTakenAndReset() {
		XmemCachedOperHandler oper = new XmemCachedOperHandler();
		oper.setMemName("c1");
		oper.addNeedStatMemCmds(MemCmd._get);
		// Only get is registered, so this first set goes uncounted; after setAll each later call
		// counts once.
		oper.handleOnGet("c1", "k");
		oper.handleOnSet("c1", "set", "k");
		oper.setAll(true);
		oper.handleOnSet("c1", "set", "k");
		oper.handleOnIncrdecr("c1", "incr", "k");
		oper.handleOnDelete("c1", "k");
		assertEquals(1, MemcachedStatisticsTool.getCallStatisticsInfo("c1", "set"));
		assertEquals(1, MemcachedStatisticsTool.getCallStatisticsInfo("c1", "incr"));
		assertEquals(1, MemcachedStatisticsTool.getCallStatisticsInfo("c1", "delete"));
		StatisticsReport get = oper.getStatistics().get(0);
		assertEquals("get", get.getStatisticsName());
		assertEquals(1, get.getCounter());
		// getStatistics drains the counts, so a second read gives 0.
		assertEquals(0, oper.getStatistics().get(0).getCounter());
		assertEquals(MemCmd._flush, MemCmd.valueOfCmd("flush"));
		// valueOfCmd knows flush but returns null for incr, even though incr is counted above.
		assertNull(MemCmd.valueOfCmd("incr"));
		assertEquals(Arrays.asList(), new XmemCachedOperHandler().getStatistics());
		XmemCachedOperHandler all = new XmemCachedOperHandler();
		all.setMemName("c2");
		all.setAll(true);
		all.handleOnDelete("c2", "k");
		// With all set, every MemCmd gets a report and only delete has a count of 1.
		BaseClientXTest.assertCounts("delete", all.getStatistics());
	}
}
