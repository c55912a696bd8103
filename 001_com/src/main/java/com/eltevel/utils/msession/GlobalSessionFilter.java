/*
 * Servlet filter that gives each HTTP request a memcached-backed session keyed by a cookie. init
 * takes the cookie name, server list and expiry from an earlier setInitParam call or from the
 * filter init parameters, then starts the memcached pool once. doFilter drops a cookie id that has
 * no memcached entry and makes a new UUID session when visitFirstly allows it. It then refreshes
 * the cookie and passes decorated request and response down the chain, so getSession reads and
 * writes memcached.
 */
package com.eltevel.utils.msession;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.whalin.MemCached.MemCachedClient;

public class GlobalSessionFilter implements Filter {

	private static transient Log logger = LogFactory.getLog(GlobalSessionFilter.class);
	/**
	 * Public and static so that HttpResponseDecorator can reuse the cookie name when it redirects.
	 */
	public static String JSESSIONID;

	private static String serverList = null;
	private static String expireDate = null;

	/**
	 * Values set here before init take effect, because init reads filter parameters only for
	 * fields that are still null.
	 */
	public static void setInitParam(String serverList, String expireDate, String sessionName, String sessionDomain) {
		GlobalSessionFilter.serverList = serverList;
		GlobalSessionFilter.expireDate = expireDate;
		GlobalSessionFilter.JSESSIONID = sessionName;
		CookieUtils.setSessionDomain(sessionDomain);
	}

	public synchronized void init(FilterConfig filterConfig) throws ServletException {
		if (JSESSIONID == null) {
			JSESSIONID = filterConfig.getInitParameter("sessionName");
		}
		if (JSESSIONID == null) {
			throw new RuntimeException("GlobalSessionFilter parameters havn't set yet!");
		}
		// Both values are re-read whenever either one is missing, so a serverList set alone
		// through setInitParam is replaced by the filter parameter.
		if (serverList == null || expireDate == null) {
			serverList = filterConfig.getInitParameter("serverList");
			expireDate = filterConfig.getInitParameter("expireDate");
		}

		if (serverList == null || expireDate == null) {
			throw new RuntimeException("RemoteSessionManager parameters havn't set yet,need param: serverList and expireDate !");
		}

		RemoteSessionManager.setServerList(serverList);
		RemoteSessionManager.setExpireDateStr(expireDate);

		RemoteSessionManager.initOnce();
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			throw new ServletException("GlobalSessionFilter just supports HTTP requests");
		}
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		String sessionId = CookieUtils.getSessionIdFromCookie(httpRequest, JSESSIONID);
		// A cookie id with no memcached entry, for example after expiry, is handled the same as
		// having no cookie.
		if (!"".equals(sessionId) && !sessionExists(sessionId)) {
			sessionId = "";
		}
		if (visitFirstly(httpRequest, httpResponse)) {
			if ("".equals(sessionId)) {
				sessionId = UUID.randomUUID().toString();
				// The result is discarded; the call is made so an empty map is stored under the
				// new id and later existence checks find it.
				RemoteSessionManager.getSession(sessionId);
			}
		}
		if (!"".equals(sessionId)) {
			if (logger.isDebugEnabled()) {
				logger.debug("------------- The request address " + request.getRemoteHost()
						+ " ------------");
			}

			// Update the session cookie
			CookieUtils.deleteOtherSessionId(httpRequest, httpResponse, JSESSIONID);
			CookieUtils.addEffectiveSessionId(httpRequest, httpResponse, sessionId, JSESSIONID);

			// Wrap the request object with chain's counterpart
			filterChain.doFilter(new HttpRequestDecorator(sessionId, httpRequest, httpResponse), new HttpResponseDecorator(
					httpResponse, sessionId, httpRequest));

			// Flushing after the chain commits the response, including the cookie headers set
			// above.
			httpResponse.flushBuffer();
		} else {
			logger.info("************************ The SESSIONID is empty, may the request is picture or welcome.jsp **************");
			logger.info("************************ " + httpRequest.getRequestURI() + " **************************");
			// Reached only when a subclass's visitFirstly returns false and there is no live
			// cookie id, so the request goes on without session wrapping.
			filterChain.doFilter(request, httpResponse);
		}
	}

	/**
	 * Hook for subclasses; the default never requires a logout.
	 * 
	 * @param httpRequest
	 * @param httpResponse
	 * @return false
	 */
	protected boolean requiresLogout(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		return false;
	}

	/**
	 * Indicate if the request is coming in the first time, at this time, we
	 * will create a new session id when the cookie has none.
	 * 
	 * @param httpRequest
	 * @param httpMessageResponse
	 * @return true if the request is coming in the first time.
	 */
	protected boolean visitFirstly(HttpServletRequest httpRequest, HttpServletResponse httpMessageResponse) {
		// Returning true means every request without a live session id gets a new one.
		return true;
	}

	private static boolean sessionExists(String sessionId) {
		// A non-null id counts as live only if memcached returns a value for it.
		return sessionId != null && new MemCachedClient().get(sessionId) != null;
	}
}
