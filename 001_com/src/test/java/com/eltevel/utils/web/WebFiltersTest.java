/*
 * Registers four filters in an embedded Jetty, each on its own path prefix: the IP limit, the app
 * call limit, Jamon timing and the charset filter. Each sits in front of a servlet that echoes the
 * request's character encoding and q parameter, and the tests drive them over HTTP. Small local
 * HTTP answers serve the IP lists, the operator table and a mail endpoint that keeps its last
 * request for checks. The server and those answers are set up once for the class, and the IP lists
 * must have loaded before the first call.
 */
package com.eltevel.utils.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eltevel.test.LocalHttp;
import com.eltevel.test.LocalHttp.Req;
import com.eltevel.utils.struts.extend.CharactorFilter;
import com.jamonapi.MonitorFactory;

/** The servlet filters, registered in Jetty as a web app registers them. */
public class WebFiltersTest {

	private static Server server;
	private static String base;
	/**
	 * Kept so a test can reach the filter instance Jetty created and read its private monitor.
	 */
	private static FilterHolder appFilter;
	/**
	 * The last request the mail endpoint received; null until an alert has been posted.
	 */
	private static Req mail;

	public static class EchoServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().print(req.getCharacterEncoding() + " " + req.getParameter("q"));
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// the lists behind the fixed URL http://conf.example/ipconf/ (src/test/hosts)
		LocalHttp.serve(80, "/ipconf/whiteips.txt", answer("# white\n10.2.3.0/24\n8.8.8.8\n"));
		LocalHttp.serve(80, "/ipconf/blockips.txt", answer("10.1.0.0/16\n\n9.9.9.9\n"));
		// The port comes back from serve and goes into the filter's mailService URL.
		int mailPort = LocalHttp.serve(0, "/mail", new LocalHttp.Answer() {
			public String answer(Req req) {
				mail = req;
				return "1";
			}
		});

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler ctx = new ServletContextHandler();
		FilterHolder ip = new FilterHolder(IpCheckFilter.class);
		// With these values the test expects three calls from one address to pass and the fourth
		// to get 503.
		ip.setInitParameter("checkPeriod", "600");
		ip.setInitParameter("checkPeriodHigh", "86400");
		ip.setInitParameter("maxNumPerTime", "3");
		ip.setInitParameter("maxNumPerTimeHigh", "1");
		ctx.addFilter(ip, "/ip/*", EnumSet.of(DispatcherType.REQUEST));
		appFilter = new FilterHolder(AppStatisticFilter.class);
		appFilter.setInitParameter("threshold", "3");
		appFilter.setInitParameter("monitorMailList", "ops@mail.example");
		appFilter.setInitParameter("mailService", "http://127.0.0.1:" + mailPort + "/mail");
		ctx.addFilter(appFilter, "/app/*", EnumSet.of(DispatcherType.REQUEST));
		ctx.addFilter(MonitorFilter.class, "/timed/*", EnumSet.of(DispatcherType.REQUEST));
		ctx.addFilter(CharactorFilter.class, "/cs/*", EnumSet.of(DispatcherType.REQUEST));
		ctx.addServlet(new ServletHolder(new EchoServlet()), "/*");
		server.setHandler(ctx);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
		Thread.sleep(1000); // the IP lists load at start, in the background
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static LocalHttp.Answer answer(final String text) {
		return new LocalHttp.Answer() {
			public String answer(Req req) {
				return text;
			}
		};
	}

	/**
	 * Returns the body for a 200 answer and the status code as text otherwise, so refusals compare
	 * as "503" or "403". A non-null forwardedFor is sent as the x-forwarded-for header.
	 */
	static String call(String path, String forwardedFor) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		if (forwardedFor != null) {
			con.setRequestProperty("x-forwarded-for", forwardedFor);
		}
		int status = con.getResponseCode();
		return status == 200 ? new String(LocalHttp.readAll(con.getInputStream()), "UTF-8") : String.valueOf(status);
	}

	@Test
	public void ipLimitsWithWhiteAndBlackLists() throws IOException {
		assertEquals("503", call("/ip/x", "10.1.200.7"));
		assertEquals("503", call("/ip/x", "9.9.9.9"));
		assertEquals("null null", call("/ip/x", "unknown")); // a proxy that does not know the client: the remote address
		for (int i = 0; i < 6; i++) {
			assertEquals("null null", call("/ip/x", "10.2.3.44"));
			assertEquals("null null", call("/ip/x", "8.8.8.8, 10.0.0.1"));
		}
		for (int i = 0; i < 3; i++) {
			assertEquals("null null", call("/ip/x", "20.0.0." + 1));
		}
		assertEquals("503", call("/ip/x", "20.0.0.1"));
		assertEquals("null null", call("/ip/x", "20.0.0.2"));
	}

	@Test
	public void appCallLimitAndAlertMail() throws Exception {
		assertEquals("null null", call("/app/x?app=limited", null));
		assertEquals("null null", call("/app/x?app=limited", null));
		// The third call for the app named limited is refused with 403.
		assertEquals("403", call("/app/x?app=limited", null));
		// A control of 0 refuses the app's very first call.
		AppStatisticMonitor.addControl("capped", 0);
		assertEquals("403", call("/app/x?app=capped", null));
		for (int i = 0; i < 3; i++) {
			assertEquals("null null", call("/app/x?app=free", null));
		}
		// the minute's check: more calls than the threshold sends the alert mail
		Field f = AppStatisticFilter.class.getDeclaredField("appStatistic");
		f.setAccessible(true);
		Object monitor = f.get(appFilter.getFilter());
		Method check = AppStatisticMonitor.class.getDeclaredMethod("checkSchedule");
		check.setAccessible(true);
		check.invoke(monitor);
		// The body is read as ISO-8859-1 to keep its bytes unchanged, then decoded as GBK. The
		// total of 7 is 3 limited, 1 capped and 3 free calls, refused ones included, which is
		// above the threshold of 3.
		Map<String, String> form = LocalHttp.form(mail.body("ISO-8859-1"), "GBK");
		assertEquals("ops@mail.example", form.get("to"));
		assertTrue(form.get("subject"), form.get("subject").endsWith("请求总量、app请求次数超限"));
		assertTrue(form.get("htmlMsg"), form.get("htmlMsg").startsWith("每分钟访问量：总调用量=7，阀值=3"));
	}

	@Test
	public void requestsAreTimedWithJamon() throws IOException {
		call("/timed/page?q=1", null);
		call("/timed/page", null);
		// Both calls land on one Jamon monitor named by the path without its query string, in unit
		// ms.
		assertEquals(2, (int) MonitorFactory.getMonitor("/timed/page", "ms.").getHits());
	}

	@Test
	public void charsetByKindOfRequest() throws IOException {
		// The same word is posted in each encoding. CharactorFilter picks GBK for a plain form
		// post and UTF-8 when x-requested-with marks an XMLHttpRequest, and the echo shows the
		// chosen encoding.
		assertEquals("GBK 中文", post("q=%D6%D0%CE%C4", false));
		assertEquals("UTF-8 中文", post("q=%E4%B8%AD%E6%96%87", true));
	}

	/**
	 * The body is written as ASCII because it is already percent-encoded; the reply is decoded
	 * with the charset the filter is expected to set.
	 */
	static String post(String form, boolean ajax) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(base + "/cs/x").openConnection();
		con.setDoOutput(true);
		if (ajax) {
			con.setRequestProperty("x-requested-with", "XMLHttpRequest");
		}
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = con.getOutputStream();
		out.write(form.getBytes("US-ASCII"));
		out.close();
		return new String(LocalHttp.readAll(con.getInputStream()), ajax ? "UTF-8" : "GBK");
	}

	@Test
	public void operatorsByIpFromTheNetworkTable() throws IOException {
		// networkCode.txt behind its fixed URL; NetworkUtils loads it when the class loads
		LocalHttp.serve(80, "/tvc/networkCode.txt", answer("1.0.1.0:24:CT\n1.0.8.0:21:CU\n36.0.0.0:8:CM\n"));
		assertEquals("CT", NetworkUtils.searchOperCodeByIp("1.0.1.200"));
		assertEquals("CU", NetworkUtils.searchOperCodeByIp("1.0.15.255"));
		assertEquals("CM", NetworkUtils.searchOperCodeByIp("36.200.1.1"));
		assertEquals("UNKNOW", NetworkUtils.searchOperCodeByIp("1.0.2.1"));
		assertEquals("UNKNOW", NetworkUtils.searchOperCodeByIp("0.1.2.3"));
		assertEquals("UNKNOW", NetworkUtils.searchOperCodeByIp("200.1.1.1"));
		// A successful load leaves a copy of the table under networkDir on the class path.
		assertTrue(new java.io.File(com.eltevel.utils.file.FileTool.getClassPath() + "networkDir/networkCode.txt").isFile());
		// a block ends at its last address; the begin address of the highest block is in it
		assertEquals("UNKNOW", NetworkUtils.searchOperCodeByIp("1.0.2.0"));
		assertEquals("CM", NetworkUtils.searchOperCodeByIp("36.0.0.0"));
	}

	@Test
	public void theLocalNetworkTableServesTheNextStartWhileTheServerIsDown() throws Exception {
		// The first run in a fresh JVM loads the table from the server. The second run, with the
		// server answering 404, still finds CM, so the saved local copy is used.
		LocalHttp.serve(80, "/tvc/networkCode.txt", answer("1.0.1.0:24:CT\n36.0.0.0:8:CM\n"));
		assertEquals("CM", LocalHttp.runJava(WebFiltersTest.class, "36.1.2.3"));
		LocalHttp.serve(80, "/tvc/networkCode.txt", new LocalHttp.Answer() {
			public String answer(Req req) {
				req.status = 404;
				return "";
			}
		});
		assertEquals("CM", LocalHttp.runJava(WebFiltersTest.class, "36.1.2.3"));
	}

	/** A program's start that looks up an operator, run in a new JVM. */
	public static void main(String[] args) {
		System.out.println(NetworkUtils.searchOperCodeByIp(args[0]));
		// Exiting explicitly ends the JVM even if other threads still run, once the code has been
		// printed for the caller.
		System.exit(0);
	}
}
