package com.eltevel.utils.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eltevel.monitor.MonitorClient;
import com.eltevel.refreshcenter.RefreshCenterClient;
import com.eltevel.utils.statistics.StatisticsPercent;

/** CacheProxy on Ehcache and on memcached at 127.0.0.1, cleared across servers through the stand-in cache centre. */
public class CacheProxyTest {

	private static Process centre;
	private static String centreUrl;
	private static CacheProxy proxy;
	/**
	 * Each generator call, as cacheName:key, in call order.
	 */
	private static final List<String> generated = new ArrayList<String>();
	private static final String run = "r" + System.nanoTime() + "_";

	public static class Item {
		private String name;
		private int count;
		private Date when;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }
		public Date getWhen() { return when; }
		public void setWhen(Date when) { this.when = when; }
	}

	static Item item(String name) {
		Item item = new Item();
		item.setName(name);
		item.setCount(name.length());
		item.setWhen(new Date(1000000000000L));
		return item;
	}

	@BeforeClass
	public static void start() throws Exception {
		// The port is derived from the clock.
		int port = 19000 + (int) (System.nanoTime() % 1000);
		// The centre is started from a Java source file, and its first output line is awaited so
		// the proxy starts only once the centre has reported itself.
		centre = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "../stubs/CacheCenter.java",
				String.valueOf(port)).redirectErrorStream(true).start();
		assertTrue(new BufferedReader(new InputStreamReader(centre.getInputStream(), "UTF-8")).readLine().startsWith("cache centre on"));
		centreUrl = "http://127.0.0.1:" + port + "/center";

		File xml = File.createTempFile("cache", ".xml");
		// remote1 stores plain values without JSON, and remoteJson, with no IsUseJson element,
		// stores the bean and returns an Item.
		Files.write(xml.toPath(), ("<!-- caches of this server -->\n<CacheConfig><CacheCenter><Url>" + centreUrl + "</Url><ConnectSpeed>1</ConnectSpeed><Type>All</Type></CacheCenter>"
				+ "<LocalCache><Cache><Name>local1</Name><MaxElementsInMemory>100</MaxElementsInMemory><Eternal>false</Eternal>"
				+ "<ExpireSecond>600</ExpireSecond><TimeToIdleSeconds>600</TimeToIdleSeconds></Cache></LocalCache>"
				+ "<RemoteCache><Cache><Name>remote1</Name><ServerGroup>127.0.0.1:11211</ServerGroup><ExpireSecond>600</ExpireSecond>"
				+ "<IsUseJson>false</IsUseJson></Cache><Cache><Name>remoteJson</Name><ServerGroup>127.0.0.1:11211</ServerGroup>"
				+ "<ExpireSecond>0</ExpireSecond></Cache></RemoteCache></CacheConfig>").getBytes("UTF-8"));
		proxy = new CacheProxy();
		proxy.init(xml.getPath());
		ValueGenerator gen = new ValueGenerator() {
			public Object GenValue(String cacheName, Object key) {
				generated.add(cacheName + ":" + key);
				if (key.toString().endsWith("none")) {
					return null;
				}
				return "remoteJson".equals(cacheName) ? item(key.toString()) : "v_" + key;
			}
		};
		proxy.regValueGenerator("local1", gen);
		proxy.regValueGenerator("remote1", gen);
		proxy.regValueGenerator("remoteJson", gen);
		// The config file can be deleted once init has read it.
		xml.delete();
	}

	@AfterClass
	public static void stop() {
		proxy.shutdown();
		centre.destroy();
	}

	@Test
	public void readThroughLocalAndRemote() throws Exception {
		// Starts from empty records and statistics, since other tests use the same proxy.
		generated.clear();
		proxy.reSetStat();
		assertEquals("v_a", proxy.getCacheValue("local1", "a"));
		assertEquals("v_a", proxy.getCacheValue("local1", "a"));
		String key = run + "k";
		assertEquals("v_" + key, proxy.getCacheValue("remote1", key));
		assertEquals("v_" + key, proxy.getCacheValue("remote1", key));
		// A null from the generator is stored too: the second lookup of none does not call the
		// generator again, as the three recorded calls show.
		assertNull(proxy.getCacheValue("remote1", run + "none"));
		assertNull(proxy.getCacheValue("remote1", run + "none"));
		assertEquals(Arrays.asList("local1:a", "remote1:" + key, "remote1:" + run + "none"), generated);

		Item got = (Item) proxy.getCacheValue("remoteJson", run + "json");
		assertTrue(JSONBeanUtil.isBeanEquals(item(run + "json"), got));
		// The Item comes back from memcached as an equal bean, and the second read is a hit,
		// leaving four generator calls.
		assertTrue(JSONBeanUtil.isBeanEquals(item(run + "json"), proxy.getCacheValue("remoteJson", run + "json")));
		assertEquals(4, generated.size());

		// Of the two keys only k2 is new, so it is the fifth recorded call.
		Map<Object, Object> values = proxy.getCacheValues("remote1", Arrays.asList(key, run + "k2"));
		assertEquals("v_" + key, values.get(key));
		assertEquals("v_" + run + "k2", values.get(run + "k2"));
		assertEquals("v_b", proxy.getCacheValues("local1", Arrays.asList("a", "b")).get("b"));
		assertEquals("remote1:" + run + "k2", generated.get(4));

		// Counts are hits over lookups. remote1 had 4 single lookups with 2 hits and 2 batch
		// lookups with 1 hit, giving 3/6; local1 read a twice and then a and b, giving 2/4.
		assertEquals("3/6 50.0%", proxy.getStat().get("remote1").toString());
		assertEquals("2/4 50.0%", proxy.getStat().get("local1").toString());
		proxy.reSetStat();
		assertTrue(proxy.getStat().isEmpty());

		// keys that are not strings find their values
		Long number = System.nanoTime();
		// The lookup is repeated to check the value read back after it was stored.
		assertEquals("v_" + number, proxy.getCacheValues("remote1", Arrays.asList(number)).get(number));
		assertEquals("v_" + number, proxy.getCacheValues("remote1", Arrays.asList(number)).get(number));
	}

	@Test
	public void setValuesOfAnyType() throws Exception {
		proxy.setCacheValue("remote1", run + "int", 5);
		assertEquals(5, proxy.getCacheValue("remote1", run + "int"));
		proxy.setCacheValue("remoteJson", run + "item", item("set"));
		assertTrue(JSONBeanUtil.isBeanEquals(item("set"), proxy.getCacheValue("remoteJson", run + "item")));
		proxy.setCacheValue("local1", "x", 7L);
		assertEquals(7L, proxy.getCacheValue("local1", "x"));
	}

	/**
	 * A cache name missing from the config throws NullPointerException.
	 */
	@Test(expected = NullPointerException.class)
	public void unknownCacheIsAnError() throws Exception {
		proxy.getCacheValue("nosuch", "a");
	}

	@Test
	public void keysClearedOnAnotherServerAreClearedHere() throws Exception {
		String key = run + "shared";
		assertEquals("v_" + key, proxy.getCacheValue("remote1", key));
		assertEquals("v_c", proxy.getCacheValue("local1", "c"));
		// A second client on the same centre reports both keys as changed. After the wait the
		// proxy has dropped them, so both are generated again.
		RefreshCenterClient other = new RefreshCenterClient(centreUrl);
		other.startUp();
		other.addUpdateData("remote1", key, 1);
		other.addUpdateData("local1", "c", 1);
		generated.clear();
		Thread.sleep(3500); // the centre is asked every ConnectSpeed (1) seconds
		assertEquals("v_" + key, proxy.getCacheValue("remote1", key));
		assertEquals("v_c", proxy.getCacheValue("local1", "c"));
		assertEquals(Arrays.asList("remote1:" + key, "local1:c"), generated);
		other.shutdown();

		// clearing here reports to the centre
		proxy.clearCache("local1", "d", 2);
		Thread.sleep(300);
		assertTrue(other.queryUpdateData(0, "local1").getKeys().contains("d"));
		assertEquals(0, other.queryUpdateData(0, "local1").getTime());
	}

	@Test
	public void withoutCentreNothingIsAsked() {
		// With no centre URL, the client's query returns an empty result.
		RefreshCenterClient none = new RefreshCenterClient(null);
		none.startUp();
		none.addUpdateData("local1", "a", 1);
		assertTrue(none.queryUpdateData(0, new java.util.HashSet<String>(Arrays.asList("local1"))).isEmpty());
		none.shutdown();
	}

	@Test
	public void everyLookupIsCountedByTheMonitor() throws Exception {
		final Map<String, Integer> calls = new HashMap<String, Integer>();
		MonitorClient monitor = new MonitorClient() {
			public void countCacheCount(String cacheName, boolean isSuccess) {
				calls.put(cacheName + isSuccess, calls.containsKey(cacheName + isSuccess) ? calls.get(cacheName + isSuccess) + 1 : 1);
				super.countCacheCount(cacheName, isSuccess);
			}
		};
		proxy.setMonitorClient(monitor);
		try {
			// Three lookups of a key used nowhere else: the first misses and loads, and the next
			// two hit.
			proxy.getCacheValue("local1", "m");
			proxy.getCacheValue("local1", "m");
			proxy.getCacheValue("local1", "m");
		} finally {
			// The monitor is removed again so that later lookups are not counted.
			proxy.setMonitorClient(null);
		}
		assertEquals(Integer.valueOf(1), calls.get("local1false"));
		assertEquals(Integer.valueOf(2), calls.get("local1true"));
		// The monitor's private per-cache statistics are read through reflection, and 2 hits out
		// of 3 lookups give 2/3.
		Field statsField = MonitorClient.class.getDeclaredField("cacheStats");
		statsField.setAccessible(true);
		StatisticsPercent percent = ((Map<String, StatisticsPercent>) statsField.get(monitor)).get("local1");
		Field num = StatisticsPercent.class.getDeclaredField("num");
		Field total = StatisticsPercent.class.getDeclaredField("totalNum");
		num.setAccessible(true);
		total.setAccessible(true);
		assertEquals("2/3", num.get(percent) + "/" + total.get(percent));
	}
}
