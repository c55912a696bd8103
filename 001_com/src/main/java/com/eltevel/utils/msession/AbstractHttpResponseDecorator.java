/*
 * Base response wrapper that keeps the wrapped response, the session id and the request for
 * subclasses.
 */
package com.eltevel.utils.msession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 带会话id的响应包装
 */
public abstract class AbstractHttpResponseDecorator extends HttpServletResponseWrapper {

	/**
	 * Kept beside the wrapper's own reference so subclasses can reach the raw response directly.
	 */
	protected HttpServletResponse res;

	protected String sid;

	protected HttpServletRequest req;

	public AbstractHttpResponseDecorator(HttpServletResponse res, String sid, HttpServletRequest req) {
		super(res);
		this.res = res;
		this.sid = sid;
		this.req = req;
	}
}
