/*
 * Sleeps without a checked exception; an interrupt ends the sleep early and sets the thread's
 * interrupt flag again so callers can still see it.
 */
package com.eltevel.utils.concurrent;

/**
 * 线程工具
 */
public class ThreadTool {

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
