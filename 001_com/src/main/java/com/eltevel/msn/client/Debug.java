/*
 * Global static flags, all on by default, that switch four kinds of debug printing.
 */
package com.eltevel.msn.client;

public class Debug {
	public static boolean printInput = true;
	public static boolean printOutput = true;
	public static boolean printMime = true;
	public static boolean printFireEvent = true;
}
