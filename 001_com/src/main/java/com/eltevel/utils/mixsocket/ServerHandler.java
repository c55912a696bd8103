/*
 * Handles a request from its header properties and data[offset, offset+length).
 */
package com.eltevel.utils.mixsocket;

import java.util.Properties;

public interface ServerHandler {

	public ServerHandlerResponse hander(Properties chead, byte[] data,
			int offset, int length);
}
