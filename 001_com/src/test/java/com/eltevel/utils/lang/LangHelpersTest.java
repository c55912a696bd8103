/*
 * Checks the small helpers in lang: string formatting and parsing, counting maps that are safe to
 * share between threads, speed and time marks, int-valued enums, BaseObject's toString and clones,
 * and the province and city tables. Also checks web-app path and outside-request detection, using
 * the reflection proxies built by proxy and request in place of servlet objects.
 */
package com.eltevel.utils.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class LangHelpersTest {

	@Test
	public void stringHelpers() {
		// Escapes <, >, the double quote and the apostrophe (as &acute;), and turns "\n" into
		// <br>.
		assertEquals("&lt;a&gt;&quot;x&quot;&acute;<br>", StringUtil.formatStr("<a>\"x\"'\n"));
		assertEquals("10.1.2.*", StringUtil.ipHideConvert("10.1.2.3"));
		// Keeps 3 characters and adds "..."; null gives "".
		assertEquals("abc...", StringUtil.truncate("abcdef", 3));
		assertEquals("", StringUtil.truncate(null, 3));
		assertEquals("中文......", StringUtil.substring("中文字符", 2));
		// With a limit of 5 and the suffix "..", only one Chinese character is kept; a string
		// under the limit comes back unchanged.
		assertEquals("中..", StringUtil.substring("中文字符", 5, ".."));
		assertEquals("ab", StringUtil.substring("ab", 5, ".."));
		// A Chinese character counts as 2: "ab" is 2, and the two Chinese characters make 4, so 6
		// in all.
		assertEquals(6, StringUtil.getLength("ab中文"));
		assertTrue(StringUtil.isEnglish("abc"));
		assertFalse(StringUtil.isEnglish("ab中"));
		assertTrue(StringUtil.isValidIp("192.168.0.255"));
		// Each of the four parts must be in 0–255, so 256 fails, and so does a three-part address.
		assertFalse(StringUtil.isValidIp("192.168.0.256"));
		assertFalse(StringUtil.isValidIp("1.2.3"));
		// Strips the tags and the &nbsp; entity, leaving "Hello world".
		assertEquals("Hello world", StringUtil.clearHtml("<p>Hello&nbsp; <b>world</b></p>"));
		assertEquals("a<b>key</b>b", StringUtil.highlight("akeyb", "key"));
		// The keyword is matched as plain text, so "+" and "$" keep no regex meaning.
		assertEquals("<b>1+1=$2</b>?", StringUtil.highlight("1+1=$2?", "1+1=$2"));
		// The id's digits are split into groups of three to form the directories, and the file is
		// id + ".flv".
		assertEquals("http://s1.video.example/flv/123/456/789/123456789.flv", StringUtil.makeFlvURI("s1", "123456789"));
		assertEquals(-1, StringUtil.parseInt("x"));
		// Returns the start index of each match: 0 and 3.
		assertEquals(Arrays.asList(0, 3), StringUtil.findAll("ab ab", "ab"));
		assertEquals("x-y-", StringUtil.replaceAll("x${a}y${a}", "${a}", "-"));
		Map<String, String> map = new HashMap<String, String>();
		map.put("${k}", "v");
		assertEquals("v=v", StringUtil.replaceAll("${k}=${k}", map));
		// Unlike formatStr, this also escapes "&".
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", StringUtil.htmlSpecialReplace("<a href=\"x\">&"));
		assertEquals("ABC", StringUtil.tdUCode("1-0-2-3"));
		// Milliseconds become mm:ss; 125000 is 2 min 5 s, and from one hour the hours lead without
		// padding, so 3661000 gives 1:01:01.
		assertEquals("00:05", StringUtil.getTime(5000));
		assertEquals("02:05", StringUtil.getTime(125000));
		assertEquals("1:01:01", StringUtil.getTime(3661000));
		// The lowercase MD5 hex of "hello", the same as FileTool's digest.
		assertEquals("5d41402abc4b2a76b9719d911017c592", StringUtil.encode("hello"));
		Date d = StringUtil.stringToDate("2026-12-10 08:09:10", StringUtil.DATETIME_FORMAT);
		assertEquals("2026-12-10 08:09:10", StringUtil.dateToString(d));
		// A null date gives null.
		assertNull(StringUtil.dateToString(null, StringUtil.DATE_FORMAT));
	}

	@Test
	public void countersAndArrays() throws InterruptedException {
		CountHashMap<String> counts = new CountHashMap<String>();
		assertEquals(1, counts.addCount("a"));
		// addCount returns the new total: 1, then 1 + 3 = 4.
		assertEquals(4, counts.addCount("a", 3));
		CountLongHashMap<String> longs = new CountLongHashMap<String>();
		assertEquals(0, longs.getCount("a"));
		longs.addCount("a", 5000000000L);
		// Long counts go past int range: 5000000000 + 1.
		assertEquals(5000000001L, longs.addCount("a"));
		// two threads count the same key
		final CountHashMap<String> shared = new CountHashMap<String>();
		final CountLongHashMap<String> sharedLongs = new CountLongHashMap<String>();
		Thread other = new Thread() {
			public void run() {
				for (int i = 0; i < 100000; i++) {
					shared.addCount("k");
					sharedLongs.addCount("k");
				}
			}
		};
		other.start();
		for (int i = 0; i < 100000; i++) {
			shared.addCount("k");
			sharedLongs.addCount("k");
		}
		other.join();
		// Exact totals of 200000 only hold if addCount in both maps is atomic for a key that two
		// threads share.
		assertEquals(200000, shared.get("k").intValue());
		assertEquals(200000, sharedLongs.getCount("k"));
		assertEquals(Arrays.asList("1", "2"), Arrays.asList(ArrayTool.int2str(1, 2)));
		List<String> list = ArrayTool.array2List("x", "y");
		list.add("z");
		// array2List's list accepts add, unlike Arrays.asList.
		assertEquals(3, list.size());
	}

	@Test
	public void speedAndTimeMarks() throws InterruptedException {
		SpeedMark mark = new SpeedMark();
		mark.increase();
		mark.addCount(9);
		Thread.sleep(20);
		String info = mark.setStopAndGetInfo();
		// increase adds 1 and addCount(9) adds 9, giving 10 runs.
		assertEquals(10, mark.getRunCount());
		assertTrue(mark.getTotalTime() >= 20);
		assertTrue(info, info.contains(" times/sec totalTime:"));
		assertTrue(mark.getSpeed() > 0);

		TimeStatic ts = new TimeStatic(5);
		long first = ts.getFirstTime();
		Thread.sleep(10);
		ts.check(5, "step");
		// check moves the start mark to a later time.
		assertTrue(ts.getFirstTime() > first);
		// the log names the caller of check(), not TimeStatic
		StringWriter logged = new StringWriter();
		Logger tsLog = Logger.getLogger(TimeStatic.class);
		// INFO level makes sure the check message reaches the appender.
		tsLog.setLevel(Level.INFO);
		tsLog.addAppender(new WriterAppender(new SimpleLayout(), logged));
		new TimeStatic(-1).check();
		// The appender is removed so that later logging does not write into this writer.
		tsLog.removeAllAppenders();
		assertTrue(logged.toString(), logged.toString().contains("[LangHelpersTest.java:"));
	}

	@Test
	public void enumsByIntValue() {
		assertSame(EnumTool.Gender.FEMALE, EnumTool.valueOf(EnumTool.Gender.class, 1));
		// An unknown int maps to the NULL constant; a null name maps to null.
		assertSame(EnumTool.Gender.NULL, EnumTool.valueOf(EnumTool.Gender.class, 7));
		assertSame(EnumTool.Gender.MALE, EnumTool.valueOf(EnumTool.Gender.class, "MALE"));
		assertNull(EnumTool.valueOf(EnumTool.Gender.class, (String) null));
		assertSame(EnumTool.Gender.NULL, EnumTool.Gender.value2Obj(9));
		// getAllEnum lists MALE and FEMALE, not NULL.
		assertEquals(Arrays.asList(EnumTool.Gender.MALE, EnumTool.Gender.FEMALE), EnumTool.Gender.getAllEnum());
	}

	/**
	 * BaseObject's toString shows only the properties that have getters, formats dates with the
	 * datetime pattern, and shows a byte array by its length; noGetter is left out.
	 */
	public static class Bean extends BaseObject<Bean> {
		private static final long serialVersionUID = 1L;
		private String name = "n";
		private Date when = StringUtil.stringToDate("2026-01-02 03:04:05", StringUtil.DATETIME_FORMAT);
		private Calendar cal;
		private byte[] data = new byte[3];
		private int noGetter = 5;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Date getWhen() { return when; }
		public void setWhen(Date when) { this.when = when; }
		public Calendar getCal() { return cal; }
		public void setCal(Calendar cal) { this.cal = cal; }
		public byte[] getData() { return data; }
		public void setData(byte[] data) { this.data = data; }
	}

	@Test
	public void baseObjectToStringAndClones() {
		Bean bean = new Bean();
		bean.cal = Calendar.getInstance();
		bean.cal.setTime(bean.when);
		assertEquals("LangHelpersTest.Bean[name=n,when=2026-01-02 03:04:05,cal=2026-01-02 03:04:05,data=3]", bean.toString());
		Bean copy = bean.cloneSimple();
		assertNotSame(bean, copy);
		assertEquals("n", copy.getName());
		assertSame(bean.getWhen(), copy.getWhen());
		// cloneSimple makes a new object but shares references (the same Date), and it copies
		// fields without getters too.
		assertEquals(5, copy.noGetter);
		// clone also shares the array rather than copying it.
		assertSame(bean.getData(), bean.clone().getData());
	}

	@Test
	public void provincesAndCities() {
		assertEquals("北京市", CNLocation.getLocation("110000"));
		assertEquals("", CNLocation.getLocation("999999"));
		List<Location> provinces = CNLocation.getProvinces();
		// 34 provinces, each with a two-digit code, starting at "11".
		assertEquals(34, provinces.size());
		assertEquals("11", provinces.get(0).getCode());
		assertEquals("山西省", provinces.get(3).getName());
		List<Location> cities = CNLocation.getCities("14");
		assertEquals(11, cities.size());
		// City codes are the four digits after the province code, for example "0100" under "14".
		assertEquals("0100", cities.get(0).getCode());
		assertEquals("太原市", cities.get(0).getName());
		List<Location> beijing = CNLocation.getCities("11");
		assertEquals("市辖区", beijing.get(0).getName());
	}

	@Test
	public void webAppPathAndOuterRequests() {
		ServletContext ctx = proxy(ServletContext.class, "getRealPath", "/srv/webapps/app");
		// getWebAppsPath returns the parent of the real path; File.getPath keeps the expected
		// separator right on each platform.
		assertEquals(new File("/srv/webapps").getPath(), WebUtil.getWebAppsPath(ctx));

		// With no client_ip header the request is not from outside; with one, the host decides.
		assertFalse(TudouUtil.isFromOutWeb(request(null, "www.eltevel.com")));
		assertTrue(TudouUtil.isFromOutWeb(request("1.2.3.4", "www.eltevel.com")));
		assertFalse(TudouUtil.isFromOutWeb(request("1.2.3.4", "admin.intranet.example")));
		assertFalse(TudouUtil.isTestEnv());
	}

	/** An interface whose one method answers value (the others answer null). */
	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, final String method, final Object value) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] args) {
				// Any other method gets null, so calling one that returns a primitive would throw
				// on unboxing.
				return m.getName().equals(method) ? value : null;
			}
		});
	}

	private static HttpServletRequest request(final String clientIp, final String host) {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] args) {
						// Answers clientIp for a "client_ip" argument and host for any other call;
						// a call with no arguments has null args, so only calls with an argument
						// work.
						return "client_ip".equals(args[0]) ? clientIp : host;
					}
				});
	}
}
