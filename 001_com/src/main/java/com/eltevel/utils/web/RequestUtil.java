/*
 * Finds the client IP of a request and expands IPv4 CIDR blocks into address prefixes or single
 * addresses for set lookups.
 */
package com.eltevel.utils.web;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * 请求IP 与 IP 段工具
 */
public class RequestUtil {

	/**
	 * 用户IP: x-forwarded-for 的第一个, 否则 client_ip, 否则远端地址
	 */
	public static String getIP(HttpServletRequest request) {
		String ip = request.getHeader("x-forwarded-for");
		if (StringUtils.isBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("client_ip");
		}
		if (StringUtils.isBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getRemoteAddr();
		}
		return ip == null ? "" : ip.split(",")[0].trim();
	}

	/**
	 * IP的各级前缀: "10.", "10.34.", "10.34.12.", "10.34.12.20"
	 */
	public static String[] ipSplit4Segment(String ip) {
		String[] parts = ip.split("\\.");
		String[] result = new String[parts.length];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			sb.append(parts[i]);
			// Every prefix but the last keeps a trailing dot, so "10." cannot match "100.x.x.x".
			result[i] = i < parts.length - 1 ? sb.append('.').toString() : sb.toString();
		}
		return result;
	}

	/**
	 * 加入覆盖该 CIDR 段的IP前缀
	 */
	public static void addIpSplit(Set<String> ipset, String cidr) {
		int maskBits = Integer.parseInt(cidr.substring(cidr.indexOf('/') + 1));
		// Mask bits round up to whole octets: /20 needs 3 octets, /16 needs 2, and /0 is raised to
		// 1.
		int segments = (maskBits + 7) / 8;
		if (segments == 0) {
			segments = 1;
		}
		long begin = IPUtils.ip2long(cidr.substring(0, cidr.indexOf('/'))) & mask(maskBits);
		long step = 1L << (32 - segments * 8);
		// & binds tighter than |, so the bound is begin with all host bits set, the last address
		// of the block.
		for (long ip = begin; ip <= (begin | ~mask(maskBits) & 0xFFFFFFFFL); ip += step) {
			// Index segments - 1 picks the prefix with that many octets; /32 picks the full
			// address.
			ipset.add(ipSplit4Segment(WebTool.long2ip((int) ip))[segments - 1]);
		}
	}

	/**
	 * 加入该 CIDR 段的每一个IP
	 */
	public static void addIpSeq(Set<String> ipset, String cidr) {
		// Enumerates one address at a time, so /24 adds 256 entries and /0 would add about four
		// billion.
		int maskBits = Integer.parseInt(cidr.substring(cidr.indexOf('/') + 1));
		long begin = IPUtils.ip2long(cidr.substring(0, cidr.indexOf('/'))) & mask(maskBits);
		for (long ip = begin; ip <= (begin | ~mask(maskBits) & 0xFFFFFFFFL); ip++) {
			ipset.add(WebTool.long2ip((int) ip));
		}
	}

	/**
	 * Netmask as an unsigned 32-bit long: /24 gives 0xFFFFFF00 and /0 gives 0.
	 */
	private static long mask(int maskBits) {
		return maskBits == 0 ? 0 : (0xFFFFFFFFL << (32 - maskBits)) & 0xFFFFFFFFL;
	}
}
