/*
 * Enumerates a map's keys as strings, for session APIs that still return Enumeration.
 */
package com.eltevel.utils.msession;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * map 的 key 枚举
 */
public class SnaEnumeration implements Enumeration<String> {

	/**
	 * Iterator over the live key set, so changing the map during enumeration follows HashMap-style
	 * iterator rules.
	 */
	private final Iterator<?> keys;

	public SnaEnumeration(Map<?, ?> map) {
		this.keys = map.keySet().iterator();
	}

	public boolean hasMoreElements() {
		return keys.hasNext();
	}

	public String nextElement() {
		// String.valueOf turns a null key into "null" rather than failing.
		return String.valueOf(keys.next());
	}
}
