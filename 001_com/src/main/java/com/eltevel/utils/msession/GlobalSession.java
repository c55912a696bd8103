/*
 * Keeps a session map in memcached for code outside the filter. start reads the id from the named
 * cookie, uses a new random UUID when the cookie is empty or its id has no memcached entry, loads
 * the map, and rewrites the cookie. Each attribute change then writes the whole map back.
 */
package com.eltevel.utils.msession;

import com.whalin.MemCached.MemCachedClient;
import com.eltevel.utils.lang.JavaUtil;

import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GlobalSession {
	
	/**
	 * The field is static, so the constructor that takes a name changes the cookie name for every
	 * GlobalSession, not just the new one.
	 */
	private static String cookieName = "jsessionid";
	
	public static void setCookieName(String cookieName) {
		GlobalSession.cookieName = cookieName;
	}

	private String sid = null;
	private Map session = null;

	public GlobalSession() {
	}

	public GlobalSession(String cookieName) {
		this();
		setCookieName(cookieName);
	}

	static {
		// Runs once when the class loads, so the pool uses whatever server list and expiry
		// RemoteSessionManager holds at that moment.
		RemoteSessionManager.initOnce();
	}

	public void start(HttpServletRequest request, HttpServletResponse response) {
		sid = CookieUtils.getSessionIdFromCookie(request,cookieName);
		if ("".equals(sid)) {
			JavaUtil.debugPrint("cookie isn't exist");
			sid = UUID.randomUUID().toString();
		} else if (!sessionExists(sid)) {
			sid = UUID.randomUUID().toString();
		}
		session = RemoteSessionManager.getSession(sid);
		CookieUtils.deleteOtherSessionId(request, response, cookieName);
		CookieUtils.addEffectiveSessionId(request, response, sid,cookieName);
	}

	public Object getAttribute(String name) {
		if (session == null) {
			return null;
		}
		return session.get(name);
	}

	public void setAttribute(String name, String value) {
		// start must run first, because session stays null until then.
		session.put(name, value);
		RemoteSessionManager.saveSession(sid, session);
	}

	public void removeAttribute(String name) {
		session.remove(name);
		RemoteSessionManager.saveSession(sid, session);
	}

	public void invalidate() {
		session.clear();
		RemoteSessionManager.removeSession(sid);
	}

	public int getSize() {
		return session.size();
	}

	private static boolean sessionExists(String sessionId) {
		return sessionId != null && new MemCachedClient().get(sessionId) != null;
	}
}
