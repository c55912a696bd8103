/*
 * Converts dotted IPv4 strings to a packed int and back.
 */
package com.eltevel.utils.web;

/**
 * IP 与 int 的转换 (128.0.0.0 以上为负数)
 */
public class WebTool {

	public static int ip2Int(String ip) {
		String[] parts = ip.trim().split("\\.");
		int result = 0;
		for (String part : parts) {
			result = (result << 8) | Integer.parseInt(part);
		}
		return result;
	}

	public static String long2ip(int ip) {
		return ((ip >>> 24) & 0xFF) + "." + ((ip >>> 16) & 0xFF) + "." + ((ip >>> 8) & 0xFF) + "." + (ip & 0xFF);
	}
}
