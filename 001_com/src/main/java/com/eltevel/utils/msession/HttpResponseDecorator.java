/*
 * Response wrapper that sets the session cookie again before any redirect, so the browser sends
 * the same session id to the redirect target.
 */
package com.eltevel.utils.msession;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpResponseDecorator  extends AbstractHttpResponseDecorator {

	private static transient Log logger = LogFactory.getLog(HttpResponseDecorator.class);
	
	public HttpResponseDecorator(HttpServletResponse res, String sid, HttpServletRequest req) {
		super(res,sid,req);
	}

	
	public void sendRedirect(String redirectUri) throws IOException {
		// The cookies must be added before res.sendRedirect, because headers added after the
		// redirect commits the response are not sent.
		CookieUtils.deleteOtherSessionId(req, res, GlobalSessionFilter.JSESSIONID);
		CookieUtils.addEffectiveSessionId(req, res, sid, GlobalSessionFilter.JSESSIONID);
		if (logger.isDebugEnabled()) {
			logger.debug("============= redirect to " + redirectUri + "===================");
		}
		res.sendRedirect(redirectUri);
	}
}
