/*
 * Turns objects into JSON with one shared Jackson ObjectMapper, rethrowing IO failures unchecked.
 */
package com.eltevel.utils.json;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 对象转JSON (Jackson)
 */
public class JsonTool {

	/**
	 * A single static mapper is shared by all calls instead of one per call.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	public static String writeValueAsString(Object obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
