/*
 * Checks CacheAnalyseUtil.analyseTimeCache against a small hand-made access log, then draws its
 * result with CacheAnalyseGraphUtil. The analysis reads log's CacheDataSource until getNext gives
 * null, and the chart code reads the resulting TreeMap of period labels.
 */
package com.eltevel.utils.cache.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Cache sizing from an access log, and its chart. */
public class CacheAnalyseTest {

	static CacheDataSource log(long... timesAndKeys) {
		final LinkedList<CacheData> items = new LinkedList<CacheData>();
		// Arguments come in pairs of offset seconds and key number, so (0, 1, 10, 1) gives k1 at
		// the base time and k1 again ten seconds later.
		for (int i = 0; i < timesAndKeys.length; i += 2) {
			CacheData d = new CacheData();
			d.time = 1699999980L + timesAndKeys[i]; // 2023-11-14 22:13:00 UTC
			d.key = "k" + timesAndKeys[i + 1];
			items.add(d);
		}
		final Iterator<CacheData> it = items.iterator();
		return new CacheDataSource() {
			public CacheData getNext() {
				return it.hasNext() ? it.next() : null;
			}
		};
	}

	@Test
	public void hitsAndCacheSizePerPeriod() throws Exception {
		// Period labels such as "14 22:13" depend on the default time zone, so it is fixed to UTC;
		// this sets the default for the whole JVM, not only this test.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// period of 1 minute, cached entries live 30 s
		TreeMap<String, CacheExcueteInfo> infos = CacheAnalyseUtil.analyseTimeCache(log(
				0, 1, 10, 1, 20, 2, 40, 1, // k1 miss, k1 hit, k2 miss, k1 expired: miss
				60, 2, 65, 3, 70, 3), 1, 100, 30); // k2 expired: miss, k3 miss, k3 hit
		assertEquals(2, infos.size());
		CacheExcueteInfo first = infos.get("14 22:13");
		assertEquals(4, first.getTotal());
		assertEquals(1, first.getSuccess());
		assertEquals(2, first.getMaxCachedElement());
		CacheExcueteInfo second = infos.get("14 22:14");
		assertEquals(3, second.getTotal());
		assertEquals(1, second.getSuccess());
		// Only k2 and k3 are stored in this minute, so a maximum of 3 means an entry kept from the
		// previous minute, such as k1 from offset 40, still counts.
		assertEquals(3, second.getMaxCachedElement());

		File chart = File.createTempFile("chart", ".jpg");
		CacheAnalyseGraphUtil.generateAnalyseGraph(infos, chart.getPath());
		assertEquals(500, ImageIO.read(chart).getWidth());
		assertTrue(chart.delete());
	}

	@Test(expected = Exception.class)
	public void noDataNoChart() throws Exception {
		CacheAnalyseGraphUtil.generateAnalyseGraph(new TreeMap<String, CacheExcueteInfo>(), "unused.jpg");
	}
}
