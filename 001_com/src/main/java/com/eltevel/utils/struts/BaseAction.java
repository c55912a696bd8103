/*
 * Base for Struts 2 actions: Struts injects the current request, response and session through the
 * Aware setters before the action runs, and subclasses use them through sendRedirect and writeRes.
 * execute by default just reports success.
 */
package com.eltevel.utils.struts;

import com.opensymphony.xwork2.Action;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;
import org.apache.struts2.interceptor.SessionAware;

public abstract class BaseAction implements Action, ServletRequestAware,
		ServletResponseAware, SessionAware {
	protected final Logger log;
	protected HttpServletRequest req;
	protected HttpServletResponse res;
	protected Map<String, Object> sess;


	public BaseAction() {
		//初始化log4j
		log = Logger.getLogger(this.getClass());
	}

	
	public String execute() {
		return Action.SUCCESS;
	}

	/**
	 * s is prefixed with the context path, so callers pass a path from the web-app root such as
	 * "/login.action"; an IOException is printed, not rethrown.
	 */
	protected void sendRedirect(String s) {
		try {
			res.sendRedirect(req.getContextPath() + s);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setServletRequest(HttpServletRequest req) {
		this.req = req;
	}

	public void setServletResponse(HttpServletResponse res) {
		this.res = res;
	}

	public void setSession(Map sess) {
		this.sess = sess;
	}

	protected void writeRes(String s) {
		try {
			res.getWriter().write(s);
		} catch (IOException e) {
			log.info(e.getMessage());
			e.printStackTrace();
		}
	}
}
