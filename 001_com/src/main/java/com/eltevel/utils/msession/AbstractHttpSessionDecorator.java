/*
 * Base HttpSession that passes every call to a wrapped container session; subclasses override
 * attribute handling.
 */
package com.eltevel.utils.msession;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * HttpSession 包装: 属性由子类读写 (memcached), 其余交给容器的 session
 */
@SuppressWarnings("deprecation")
public abstract class AbstractHttpSessionDecorator implements HttpSession {

	/**
	 * Must be assigned by the subclass before any method runs, since every delegate dereferences
	 * it.
	 */
	protected HttpSession session;

	public long getCreationTime() {
		return session.getCreationTime();
	}

	public String getId() {
		return session.getId();
	}

	public long getLastAccessedTime() {
		return session.getLastAccessedTime();
	}

	public ServletContext getServletContext() {
		return session.getServletContext();
	}

	public void setMaxInactiveInterval(int interval) {
		session.setMaxInactiveInterval(interval);
	}

	public int getMaxInactiveInterval() {
		return session.getMaxInactiveInterval();
	}

	public HttpSessionContext getSessionContext() {
		return session.getSessionContext();
	}

	public Object getAttribute(String name) {
		return session.getAttribute(name);
	}

	/**
	 * The deprecated value methods go through the attribute methods, not straight to session, so a
	 * subclass overriding getAttribute, setAttribute or removeAttribute changes both APIs.
	 */
	public Object getValue(String name) {
		return getAttribute(name);
	}

	@SuppressWarnings("rawtypes")
	public Enumeration getAttributeNames() {
		return session.getAttributeNames();
	}

	/**
	 * Built from getAttributeNames, so an overridden name enumeration is reflected here as well.
	 */
	public String[] getValueNames() {
		return (String[]) Collections.list(getAttributeNames()).toArray(new String[0]);
	}

	public void setAttribute(String name, Object value) {
		session.setAttribute(name, value);
	}

	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	public void removeAttribute(String name) {
		session.removeAttribute(name);
	}

	public void removeValue(String name) {
		removeAttribute(name);
	}

	/**
	 * Invalidates only the container session; state a subclass keeps elsewhere is left untouched
	 * here.
	 */
	public void invalidate() {
		session.invalidate();
	}

	public boolean isNew() {
		return session.isNew();
	}
}
