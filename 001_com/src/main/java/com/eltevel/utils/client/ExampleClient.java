/*
 * Minimal BaseClient subclass that forwards its address unchanged and always answers safeCheck
 * with true.
 */
package com.eltevel.utils.client;

public class ExampleClient extends BaseClient {

	public ExampleClient(String addr) {
		super(addr);
	}

	@Override
	public boolean safeCheck() {
		return true;
	}
}
