/*
 * Request wrapper that puts an HttpSessionDecorator bound to the filter's session id in place of
 * the container session. The decorator is created on the first getSession call and reused for the
 * rest of the request.
 */
package com.eltevel.utils.msession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HttpRequestDecorator extends HttpServletRequestWrapper {
	String sid = "";
	HttpSession session;
	HttpServletResponse response;
	public HttpRequestDecorator(String sid, HttpServletRequest req, HttpServletResponse response) {
		super(req);
		this.sid = sid;
		this.response = response;
	}

	/**
	 * Override the implement ,to produce a session extend HttpSession
	 */
	@Override
	public HttpSession getSession(boolean bool) {
		// The create flag is ignored, so even getSession(false) returns a session.
		return getSession();
	}
	
	/**
	 * Override the implement ,to produce a session extend HttpSession
	 */
	@Override
	public HttpSession getSession(){
		if (session == null) {
			session = new HttpSessionDecorator(sid, super.getSession());
		}
		return session;	
	}

	public void sessionFlush() {
		// Writes back only if getSession was already called during this request.
		if(session instanceof HttpSessionDecorator){
			((HttpSessionDecorator) session).flush();		
		}
	}
}
