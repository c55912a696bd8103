/*
 * Checked mixsocket error with an optional error number, left at 0 by the message-only
 * constructor.
 */
package com.eltevel.utils.mixsocket;

public class MixSocketException extends Exception {
	MixSocketException(String msg) {
		super(msg);
	}

	MixSocketException(String msg, int errorNo) {
		super(msg);
		this.errorNo = errorNo;
	}

	int errorNo = 0;
	private static final long serialVersionUID = 1L;
}
