package com.eltevel.utils.msession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eltevel.test.LocalHttp;

/** The memcached-backed session in Jetty: two servers with the filter share memcached on 127.0.0.1. */
public class GlobalSessionTest {

	private static Server one, two;

	public static class SessionServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Path info such as "/get" loses its leading slash to give the operation name.
			String op = req.getPathInfo().substring(1);
			String name = req.getParameter("name");
			String out = "";
			if (op.equals("set")) {
				req.getSession().setAttribute(name, req.getParameter("value"));
			} else if (op.equals("get")) {
				HttpSession session = req.getSession(false);
				// Prints id=value names=[...] value=..., for example "abc=alice names=[user]
				// value=alice", showing that getAttribute, the attribute names and getValue agree.
				out = session.getId() + "=" + session.getAttribute(name) + " names=" + Collections.list(session.getAttributeNames())
						+ " value=" + session.getValue(name);
			} else if (op.equals("big")) {
				req.getSession().setAttribute(name, req.getParameter("value"));
				// 102400 characters fill past the response buffer, so the response is committed
				// while the filter still holds the request.
				out = new String(new char[100 * 1024]).replace('\0', 'x'); // past the response buffer
			} else if (op.equals("remove")) {
				req.getSession().removeAttribute(name);
			} else if (op.equals("invalidate")) {
				req.getSession().invalidate();
			} else if (op.equals("redirect")) {
				resp.sendRedirect("/s/get?name=" + name);
				return;
			} else if (op.equals("manager")) {
				RemoteSessionManager.startSession(req, resp, "gsid").setAttribute(name, req.getParameter("value"));
			} else if (op.equals("global")) {
				GlobalSession gs = new GlobalSession("gsid");
				gs.start(req, resp);
				// The value is read before any write, so the reply shows what was stored before
				// this request.
				out = String.valueOf(gs.getAttribute(name));
				if (req.getParameter("value") != null) {
					gs.setAttribute(name, req.getParameter("value"));
				}
			}
			resp.getWriter().print(out);
		}
	}

	static Server server() throws Exception {
		Server server = new Server();
		// No port is set, so each server gets a free one, which base reads back.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		FilterHolder filter = new FilterHolder(GlobalSessionFilter.class);
		filter.setInitParameter("sessionName", "msid");
		filter.setInitParameter("serverList", "127.0.0.1:11211");
		filter.setInitParameter("expireDate", "30");
		ctx.addFilter(filter, "/s/*", EnumSet.of(DispatcherType.REQUEST));
		ctx.addServlet(new ServletHolder(new SessionServlet()), "/s/*");
		ctx.addServlet(new ServletHolder(new SessionServlet()), "/plain/*");
		server.setHandler(ctx);
		server.start();
		return server;
	}

	@BeforeClass
	public static void start() throws Exception {
		// never the default server that RemoteSessionManager names
		RemoteSessionManager.setServerList("127.0.0.1:11211");
		one = server();
		two = server();
	}

	@AfterClass
	public static void stop() throws Exception {
		one.stop();
		two.stop();
	}

	static String base(Server s) {
		return "http://127.0.0.1:" + ((ServerConnector) s.getConnectors()[0]).getLocalPort();
	}

	/**
	 * The one cookie kept across requests and tests, in name=value form.
	 */
	static String cookie;

	/** GET with the kept cookie; keeps the cookie the server sets; returns status and body. */
	static String get(String url, String cookieName) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 302 and its Location come back to the test.
		con.setInstanceFollowRedirects(false);
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		int status = con.getResponseCode();
		List<String> setCookies = con.getHeaderFields().get("Set-Cookie");
		if (setCookies != null) {
			for (String c : setCookies) {
				// A header like "msid=; ..." clears the cookie and is ignored here; otherwise
				// "msid=abc; Path=/" is kept as "msid=abc".
				if (c.startsWith(cookieName + "=") && !c.startsWith(cookieName + "=;")) {
					cookie = c.substring(0, c.indexOf(';'));
				}
			}
		}
		// For any other status, the Location header is returned in place of the body, which the
		// redirect check relies on.
		String body = status == 200 ? new String(LocalHttp.readAll(con.getInputStream()), "UTF-8") : con.getHeaderField("Location");
		return status + " " + body;
	}

	@Test
	public void sessionIsSharedThroughTheFilter() throws Exception {
		cookie = null;
		assertEquals("200 ", get(base(one) + "/s/set?name=user&value=alice", "msid"));
		assertNotNull(cookie);
		String sid = cookie.substring("msid=".length());
		assertEquals("200 " + sid + "=alice names=[user] value=alice", get(base(one) + "/s/get?name=user", "msid"));
		assertEquals("200 " + sid + "=alice names=[user] value=alice", get(base(two) + "/s/get?name=user", "msid"));

		String redirect = get(base(two) + "/s/redirect?name=user", "msid");
		assertTrue(redirect, redirect.startsWith("302 ") && redirect.endsWith("/s/get?name=user"));
		// The redirect leaves the session cookie as it was.
		assertEquals("msid=" + sid, cookie);

		get(base(two) + "/s/remove?name=user", "msid");
		assertEquals("200 " + sid + "=null names=[] value=null", get(base(one) + "/s/get?name=user", "msid"));
		get(base(one) + "/s/set?name=user&value=bob", "msid");
		get(base(two) + "/s/invalidate", "msid");
		String after = get(base(one) + "/s/get?name=user", "msid");
		// After invalidate, the next request gets a new session id with no attributes.
		assertTrue(after, after.endsWith("=null names=[] value=null") && !after.contains(sid));
	}

	@Test
	public void aPageLargerThanTheBufferCarriesTheCookie() throws Exception {
		cookie = null;
		// 4 is the "200 " prefix; the rest is the 100 KiB body.
		assertEquals(4 + 100 * 1024, get(base(one) + "/s/big?name=user&value=carol", "msid").length());
		assertNotNull(cookie);
		String sid = cookie.substring("msid=".length());
		assertEquals("200 " + sid + "=carol names=[user] value=carol", get(base(one) + "/s/get?name=user", "msid"));
	}

	@Test
	public void managerAndGlobalSessionShareTheStoredSession() throws Exception {
		cookie = null;
		get(base(one) + "/plain/manager?name=city&value=Beijing", "gsid");
		assertNotNull(cookie);
		// Server two reads the value server one stored through RemoteSessionManager, then replaces
		// it.
		assertEquals("200 Beijing", get(base(two) + "/plain/global?name=city&value=Shanghai", "gsid"));
		assertEquals("200 Shanghai", get(base(one) + "/plain/global?name=city", "gsid"));
		cookie = "gsid=unknown-session";
		// An unknown session id reads as null, and the server hands out a new gsid cookie.
		assertEquals("200 null", get(base(one) + "/plain/global?name=city", "gsid"));
		assertTrue(!cookie.equals("gsid=unknown-session"));
	}
}
