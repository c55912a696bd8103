/*
 * Converts dotted IP text to an unsigned 32-bit value held in a long.
 */
package com.eltevel.utils.web;

/**
 * IP 工具
 */
public class IPUtils {

	/**
	 * 点分IP转无符号32位数值
	 */
	public static long ip2long(String ip) {
		// The mask turns a negative int, for example -1, into 4294967295.
		return WebTool.ip2Int(ip) & 0xFFFFFFFFL;
	}
}
