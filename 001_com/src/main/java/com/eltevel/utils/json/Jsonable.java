/*
 * Lets an object supply its data as a name-to-value map.
 */
package com.eltevel.utils.json;

import java.util.Map;

public interface Jsonable {
	public Map<String, Object> getMap4Json();
}
