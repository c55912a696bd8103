/*
 * Reads, expires and sets the session-id cookie, using one domain shared by all callers for
 * cookies that it sets.
 */
package com.eltevel.utils.msession;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 会话id的cookie读写
 */
public class CookieUtils {

	/**
	 * Static and settable at any time, so changing it affects cookies set afterwards by every
	 * request.
	 */
	private static String sessionDomain;

	public static void setSessionDomain(String domain) {
		sessionDomain = domain;
	}

	/**
	 * cookie 中的会话id, 没有时为 ""
	 */
	public static String getSessionIdFromCookie(HttpServletRequest request, String cookieName) {
		// Returns the value of the first cookie with that name; null cookies or no match give "".
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(cookieName) && cookie.getValue() != null) {
					return cookie.getValue();
				}
			}
		}
		return "";
	}

	/**
	 * 使请求中同名的其他cookie过期
	 */
	public static void deleteOtherSessionId(HttpServletRequest request, HttpServletResponse response, String cookieName) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return;
		}
		// The first matching cookie is the one kept; every later same-name cookie with a different
		// value gets an expiring replacement.
		String sid = getSessionIdFromCookie(request, cookieName);
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals(cookieName) && !sid.equals(cookie.getValue())) {
				// Example: cookies sid=a and sid=b keep a and send sid="" with max age 0. The
				// expiry cookie has path "/" and no domain, so it only replaces a cookie set with
				// that path and no domain.
				Cookie expired = new Cookie(cookieName, "");
				expired.setPath("/");
				expired.setMaxAge(0);
				response.addCookie(expired);
			}
		}
	}

	public static void addEffectiveSessionId(HttpServletRequest request, HttpServletResponse response, String sid, String cookieName) {
		Cookie cookie = new Cookie(cookieName, sid);
		cookie.setPath("/");
		// The domain is set only when configured and non-empty; otherwise the browser scopes the
		// cookie to the request host.
		if (sessionDomain != null && sessionDomain.length() > 0) {
			cookie.setDomain(sessionDomain);
		}
		response.addCookie(cookie);
	}
}
