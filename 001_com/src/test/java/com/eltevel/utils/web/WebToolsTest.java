/*
 * Checks the web helpers with worked values: IP conversions and prefix sets, the client IP taken
 * from headers, and video page URLs that carry encoded ids. It also covers list paging, crawler
 * detection, HTML and JavaScript escaping with byte-based truncation, and the refreshing cache
 * that keeps old values when its source fails.
 */
package com.eltevel.utils.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.eltevel.util.encry.IdEncrypter;
import com.eltevel.utils.bean.IdName;
import com.eltevel.utils.cache.DaemonCache;
import com.eltevel.utils.cache.DaemonCacheDataCallBack;
import com.eltevel.utils.cache.DaemonCacheDataCallBackException;
import com.eltevel.utils.filter.SpiderTool;
import com.eltevel.utils.text.EscapeUtil;

import javax.servlet.http.HttpServletRequest;

public class WebToolsTest {

	/**
	 * Builds the id segment of the URLs: the long's 8 big-endian bytes in URL-safe Base64 without
	 * padding, which IdEncrypter.decrypt turns back into the id.
	 */
	static String code(long id) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(8).putLong(id).array());
	}

	@Test
	public void ipNumbersPrefixesAndBlocks() {
		assertEquals(-1062731775, WebTool.ip2Int("192.168.0.1"));
		assertEquals("192.168.0.1", WebTool.long2ip(WebTool.ip2Int("192.168.0.1")));
		assertEquals("10.0.0.255", WebTool.long2ip(WebTool.ip2Int("10.0.0.255")));
		assertEquals(3232235521L, IPUtils.ip2long("192.168.0.1"));
		// Each element is the address cut after one, two, three and four octets.
		assertArrayEquals(new String[] { "10.", "10.34.", "10.34.12.", "10.34.12.20" }, RequestUtil.ipSplit4Segment("10.34.12.20"));

		Set<String> split = new TreeSet<String>();
		RequestUtil.addIpSplit(split, "10.34.12.20/24");
		assertEquals("[10.34.12.]", split.toString());
		split.clear();
		// A /22 covers four values of the third octet, 0 to 3, so it yields four three-octet
		// prefixes; /24 yields one prefix and /8 a one-octet prefix.
		RequestUtil.addIpSplit(split, "10.34.0.0/22");
		assertEquals("[10.34.0., 10.34.1., 10.34.2., 10.34.3.]", split.toString());
		split.clear();
		RequestUtil.addIpSplit(split, "10.0.0.0/8");
		assertEquals("[10.]", split.toString());
		Set<String> seq = new HashSet<String>();
		// A /30 lists its four addresses, .20 to .23, one by one.
		RequestUtil.addIpSeq(seq, "10.34.12.20/30");
		assertEquals(new HashSet<String>(Arrays.asList("10.34.12.20", "10.34.12.21", "10.34.12.22", "10.34.12.23")), seq);

		// The first address in x-forwarded-for wins, client_ip is read when it is the only header,
		// and with neither header the result is empty.
		assertEquals("1.2.3.4", RequestUtil.getIP(request("x-forwarded-for", "1.2.3.4, 5.6.7.8")));
		assertEquals("9.9.9.9", RequestUtil.getIP(request("client_ip", "9.9.9.9")));
		assertEquals("", RequestUtil.getIP(request("none", "x")));
	}

	/**
	 * A request proxy that answers getHeader for one header name only and returns null from every
	 * other method.
	 */
	private static HttpServletRequest request(final String header, final String value) {
		return (HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object p, java.lang.reflect.Method m, Object[] args) {
						return m.getName().equals("getHeader") && header.equals(args[0]) ? value : null;
					}
				});
	}

	@Test
	public void videoUrls() {
		assertEquals(123456789, IdEncrypter.decrypt(code(123456789)));
		// The view URL yields the item id, the list play URL yields both list id and item id, and
		// the album play URL yields only the album id, with item id 0.
		UrlParseResult view = ReUrlTool.parseUrl("http://www.eltevel.com/programs/view/" + code(42) + "/");
		assertSame(ViewUrlType.单视频播放页, view.getViewUrlType());
		assertEquals(42, view.getIid());
		UrlParseResult list = ReUrlTool.parseUrl("http://www.eltevel.com/listplay/" + code(7) + "/" + code(8) + ".html");
		assertSame(ViewUrlType.豆单播放页, list.getViewUrlType());
		assertEquals(7, list.getId());
		assertEquals(8, list.getIid());
		UrlParseResult album = ReUrlTool.parseUrl("http://www.eltevel.com/albumplay/" + code(9) + ".html");
		assertEquals(9, album.getId());
		assertEquals(0, album.getIid());
		assertEquals(11, ReUrlTool.parseUrl("http://www.eltevel.com/listcover/" + code(11) + ".html").getId());
		// A URL of no known kind parses to null, and a null URL has the unknown type.
		assertNull(ReUrlTool.parseUrl("http://www.eltevel.com/about.html"));
		assertSame(ViewUrlType.未知, ReUrlTool.getViewUrlType(null));
		assertEquals(6, ViewUrlType.getAllViewUrlType().size());
		assertSame(ViewUrlType.周边播放页, ViewUrlType.valueOfByValue(4));

		assertEquals(9, ParseUrlTool.getAlbumIdByAlbumPlayUrl("http://www.eltevel.com/albumplay/" + code(9) + ".html"));
		assertEquals(8, ParseUrlTool.getItemIdByPlaylistPlayUrl("http://www.eltevel.com/listplay/" + code(7) + "/" + code(8) + ".html"));
		// Malformed ids give 0 rather than an exception.
		assertEquals(0, ParseUrlTool.getItemIdByViewUrl("http://www.eltevel.com/albumplay/x"));
		assertEquals(0, ParseUrlTool.getAlbumIdByOPlayUrl("http://www.eltevel.com/oplay/short"));
		assertSame(ViewUrlType.剧集封面页, ParseUrlTool.getViewUrlType("http://www.eltevel.com/albumcover/" + code(9) + ".html"));
	}

	@Test
	public void paging() {
		// 45 items at 10 per page make 5 pages, and page 2 begins with item (2−1)×10+1 = 11.
		ListPage page = new ListPage(45, 2, 10);
		assertEquals(5, page.getLastPageNumber());
		assertEquals(11, page.getThisPageFirstElementNumber());
		assertTrue(page.hasNextPage() && page.hasPreviousPage());
		assertEquals("2/5<a href=\"/list?p=1\">上一页</a> <a href=\"/list?p=3\">下一页</a>", ListPageUtil.genSimpleListPageBarHtml(page, "/list?p="));
		// Page 9 of 5 counts as the last page, ending at item 45, and page 0 counts as the first.
		ListPage last = new ListPage(45, 9, 10);
		assertTrue(last.isLastPage());
		assertEquals(45, last.getThisPageLastElementNumber());
		assertTrue(new ListPage(45, 0, 10).isFirstPage());
	}

	@Test
	public void crawlers() {
		assertTrue(SpiderTool.isSprider("Mozilla/5.0 (compatible; Googlebot/2.1)"));
		assertTrue(SpiderTool.isSprider("Baiduspider"));
		// A missing user agent counts as a crawler.
		assertTrue(SpiderTool.isSprider((String) null));
		assertFalse(SpiderTool.isSprider("Mozilla/5.0 (Windows NT 10.0) Firefox/120.0"));
	}

	static class Tag implements IdName<Integer> {
		final String name;

		Tag(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	@Test
	public void escapingAndTruncation() {
		// Braces and @ become numeric references, an existing &#38 is left as it is, and a blank
		// input becomes empty.
		assertEquals("&lt;a href=&quot;x&quot;&gt;&#123;&#64;&#125; &amp; &#39;&#38", EscapeUtil.escapeHTML("<a href=\"x\">{@} & '&#38"));
		assertEquals("", EscapeUtil.escapeHTML(" "));
		assertEquals("中文...", EscapeUtil.escapeHTML("中文字符", 6));
		assertEquals("a\\\"b\\'c\\\\\\n<\\/script>", EscapeUtil.jsReplace("a\"b'c\\\n</script>"));
		assertEquals("<\\/SCRIPT><\\/Script>", EscapeUtil.jsReplace("</SCRIPT></Script>"));
		assertEquals("\\'\\/\\t", EscapeUtil.js("'/\t"));
		assertEquals("&#60;b&#62;&#38; &amp;", EscapeUtil.html("<b>& &amp;"));
		// CJK characters count two bytes here, so 6 bytes keep three of them. With 3 bytes, "ab"
		// leaves one byte, too few for 中, so the cut falls before it.
		assertEquals("中文字", EscapeUtil.truncateStrByByte("中文字符", 6, false));
		assertEquals("ab", EscapeUtil.truncateStrByByte("ab中文", 3, false));
		assertEquals("ab", EscapeUtil.truncateStrByByte("ab", 3, false));
		// The separator comes out HTML-escaped, the trailing space of the first name is kept, and
		// the third name is left out under the limit of 4.
		assertEquals("甲 &#64;乙", EscapeUtil.truncateIdName(Arrays.asList(new Tag("甲 "), new Tag("乙"), new Tag("丙丙丙")), 4, "@"));
		assertEquals("", EscapeUtil.truncateIdName(null, 4, "@"));
	}

	@Test
	public void daemonCacheKeepsValuesNullsAndOldValuesOnError() throws InterruptedException {
		final AtomicInteger calls = new AtomicInteger();
		final boolean[] fail = { false };
		DaemonCacheDataCallBack<String, String> source = new DaemonCacheDataCallBack<String, String>() {
			public String getDataByKey(String key) {
				calls.incrementAndGet();
				if (fail[0]) {
					throw new DaemonCacheDataCallBackException("down");
				}
				return key.equals("none") ? null : key + calls.get();
			}
		};
		// Calls 1 and 2 load a and the null for none; the repeated gets are served from the cache,
		// so null results are cached too.
		DaemonCache<String, String> cache = new DaemonCache<String, String>(1, 1, 1, source);
		assertEquals("a1", cache.get("a"));
		assertEquals("a1", cache.get("a"));
		assertNull(cache.get("none"));
		assertNull(cache.get("none"));
		assertEquals(2, calls.get());
		Thread.sleep(1100);
		// After the 1.1-second sleep both entries have expired, and calls 3 and 4 fail: a keeps
		// a1, and b, never loaded, stays null.
		fail[0] = true;
		assertEquals("a1", cache.get("a")); // expired, the source fails: the old value stays
		assertNull(cache.get("b"));
		fail[0] = false;
		// This get does not reach the source, because the next successful call, after the
		// following sleep, is the fifth and returns a5.
		assertEquals("a1", cache.get("a"));
		Thread.sleep(1100);
		assertEquals("a5", cache.get("a"));

		// the default cache keeps the value and null expiry times apart
		DaemonCache<String, String> byDefault = new DaemonCache<String, String>(1, 60, 1).getDefaultDaemonCache(source);
		// c6 and then c7 after 1.1 seconds show that values in the default cache expire within
		// that time.
		assertEquals("c6", byDefault.get("c"));
		Thread.sleep(1100);
		assertEquals("c7", byDefault.get("c"));
	}
}
