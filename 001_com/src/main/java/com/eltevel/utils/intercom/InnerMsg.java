/*
 * Base message passed between systems, serialized to JSON through JsonTool.
 */
package com.eltevel.utils.intercom;

import com.eltevel.utils.json.JsonTool;

import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * <pre>
 * 系统之间的通信消息
 * </pre >
 *
 */
public class InnerMsg {
	public InnerMsg() {
	}

	@Override
	@JsonIgnore
	public String toString() {
		// Prefixes the JSON with the current time in milliseconds and a comma.
		return Calendar.getInstance().getTimeInMillis() + "," + this.toJson();
	}

	@JsonIgnore
	public String toJson() {
		return JsonTool.writeValueAsString(this);
	}

	
}
