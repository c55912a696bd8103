/*
 * Handler result: reply bytes, null by default, and an error code, 0 by default.
 */
package com.eltevel.utils.mixsocket;

public class ServerHandlerResponse {

	public byte[] data;
	public int errorCode = 0;

	public ServerHandlerResponse() {
		data = null;
	}


}
