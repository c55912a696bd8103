/*
 * Session view whose attributes live in a map stored in memcached under sid, not in the container
 * session. The map is fetched on first access. Each setAttribute or removeAttribute writes the
 * whole map back under the same id.
 */
package com.eltevel.utils.msession;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class HttpSessionDecorator extends AbstractHttpSessionDecorator {
	private String sid = "";
	private Map<String,Object> map;

	public HttpSessionDecorator(String sid, HttpSession session) {
		super();
		this.session = session;
		this.sid = sid;
	}
	
	
	public void flush() {
		RemoteSessionManager.saveSession(sid, map);
	}
	
	/**
	 * Override the implement ,to set or get attributes from memcached.
	 */
	
	public Object getAttribute(String name) {
		if (map != null) {
			return map.get(name);
		} else {
			if(map == null){
				// RemoteSessionManager.getSession also stores or replaces the entry with a fresh
				// expiry, so a read keeps the session alive.
				map = RemoteSessionManager.getSession(sid);
				if(map == null){
					return null;
				}else{
					return map.get(name);
				}
			}
			return null;
		}
	}
	
	public void setAttribute(String name, Object value) {
		if(map == null){
			map = RemoteSessionManager.getSession(sid);
			if(map == null){
				// RemoteSessionManager.getSession as shown returns a new empty map rather than
				// null, so this branch is a fallback.
				map =new HashMap<String,Object>();
			}
		}
		map.put(name, value);
		RemoteSessionManager.saveSession(sid, map);
	}
	
	public void removeAttribute(String name) {
		if (map != null) {
			map.remove(name);
		} else {
			map = RemoteSessionManager.getSession(sid);
			map.remove(name);
		}
		RemoteSessionManager.saveSession(sid, map);
	}
	
	public void invalidate() {
		if (map != null) {
			map.clear();
		}
		// The memcached entry is deleted even when the map was never loaded in this request.
		RemoteSessionManager.removeSession(sid);
	}
	
	public Enumeration getAttributeNames() {
		if(map == null){
			map = RemoteSessionManager.getSession(sid);
		}
		if (map != null) {
			return new SnaEnumeration(map);
		} else {
			return new SnaEnumeration(new HashMap());
		}
	}
	
	public String getId(){
		return sid;
	}
	
}
