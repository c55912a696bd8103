/*
 * Runs two BaseAction subclasses through the Struts 2 filter in an embedded Jetty and calls them
 * over HTTP. The test checks that each action sees the request parameters, the response and a
 * session map that lasts between requests. HelloAction counts visits in the session and writes
 * plain text, while GoAction answers with a redirect. The server starts before the calls and is
 * stopped in a finally block.
 */
package com.eltevel.utils.struts;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.apache.struts2.dispatcher.ng.filter.StrutsPrepareAndExecuteFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

import com.eltevel.test.LocalHttp;

/** Actions on BaseAction, run by Struts 2 in Jetty. */
public class BaseActionTest {

	public static class HelloAction extends BaseAction {
		@Override
		public String execute() {
			// The first visit finds no entry and stores 1, and each later visit in the same
			// session adds one, so the second request reads 2.
			Object visits = sess.get("visits");
			sess.put("visits", visits == null ? 1 : (Integer) visits + 1);
			res.setContentType("text/plain;charset=UTF-8");
			writeRes("hello " + req.getParameter("n") + " " + sess.get("visits"));
			return NONE;
		}
	}

	public static class GoAction extends BaseAction {
		@Override
		public String execute() {
			sendRedirect("/hello.action?n=" + req.getParameter("n"));
			return NONE;
		}
	}

	@Test
	public void actionsGetRequestResponseAndSession() throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		// SESSIONS adds session handling to the context, which the visit counter needs to survive
		// between requests.
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath("/app");
		ctx.addFilter(StrutsPrepareAndExecuteFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(ctx);
		server.start();
		try {
			String base = "http://127.0.0.1:" + connector.getLocalPort() + "/app";
			HttpURLConnection first = (HttpURLConnection) new URL(base + "/hello.action?n=x").openConnection();
			assertEquals("hello x 1", new String(LocalHttp.readAll(first.getInputStream()), "UTF-8"));
			// Only the name=value part of the cookie is sent back, which puts the second request
			// in the first one's session.
			String cookie = first.getHeaderField("Set-Cookie").split(";")[0];
			HttpURLConnection second = (HttpURLConnection) new URL(base + "/hello.action?n=y").openConnection();
			second.setRequestProperty("Cookie", cookie);
			assertEquals("hello y 2", new String(LocalHttp.readAll(second.getInputStream()), "UTF-8"));

			HttpURLConnection go = (HttpURLConnection) new URL(base + "/go.action?n=z").openConnection();
			// Redirects are not followed, so the 302 and its Location can be checked; the location
			// carries the /app context path before the action path.
			go.setInstanceFollowRedirects(false);
			assertEquals(302, go.getResponseCode());
			assertEquals(base + "/hello.action?n=z", go.getHeaderField("Location"));
		} finally {
			server.stop();
		}
	}
}
