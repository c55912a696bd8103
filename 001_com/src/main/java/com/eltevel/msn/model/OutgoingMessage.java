/*
 * Extends Message with methods that append headers, or integers as decimal strings, to the
 * inherited list.
 */
package com.eltevel.msn.model;

public class OutgoingMessage extends Message {
	public OutgoingMessage(String payload) {
		super(payload);
	}

	public void add(String header) {
		list.add(header);
	}
	public void add(int i) {
		list.add(String.valueOf(i));
	}
}
