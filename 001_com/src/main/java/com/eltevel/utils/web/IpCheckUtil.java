/*
 * Rate-limits client addresses per instance in two tiers. check counts each request into ips and
 * refuses an address once it passes maxNumPerTime in the current checkPeriod window, or once it
 * has been flagged in more than maxNumPerTimeHigh such windows within the current checkPeriodHigh
 * window. The constructor starts three scheduled tasks. One reloads the shared static white and
 * black lists every 60 seconds, one closes each short window by moving over-limit addresses into
 * ipsHigh, and one clears ipsHigh at the end of each long window. check(HttpServletRequest)
 * refuses blacklisted addresses and passes whitelisted ones before any counting.
 */
package com.eltevel.utils.web;

import com.eltevel.utils.client.HTTPLongClient;
import com.eltevel.utils.lang.CountHashMap;
import com.eltevel.utils.lang.StrUtils;
import com.eltevel.utils.lang.TudouUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * ip 请求限制: ips 按 checkPeriod 统计, ipsHigh 按 checkPeriodHigh 统计
 */
public class IpCheckUtil {
	
	private static final Logger logger = Logger.getLogger(IpCheckUtil.class);
	
	/**
	 * Replaced as a whole by ipLoadSchedule rather than mutated; volatile lets request threads see
	 * the new set reference.
	 */
	private static volatile Set<String> 白名单IPS = new HashSet<String>();
	
	private static volatile Set<String> 黑名单IPS = new HashSet<String>();

	
	private static final int MX_NUM = 20000;
	
	/**
	 * Requests per address, keyed by the int from WebTool.ip2Int, in the current checkPeriod
	 * window; checkSchedule swaps it for a fresh map.
	 */
	private CountHashMap<Integer> ips = new CountHashMap<Integer>(MX_NUM);
	
	/**
	 * Per address, the number of short windows in which it went over maxNumPerTime;
	 * checkScheduleHigh resets it each checkPeriodHigh.
	 */
	private CountHashMap<Integer> ipsHigh = new CountHashMap<Integer>(MX_NUM);
	
	public static final int DEFAULT_CHECK_PERIOD = 60;//60s
	
	/**
	 * One day in seconds.
	 */
	public static final int DEFAULT_CHECK_PERIOD_HIGH = 24 * 3600;
	
	public static final int DEFAULT_MAX_NUM_PER_TIME = 20;//20次/分
	
	/**
	 * With the defaults, an address that exceeds 20 requests in 4 separate minutes within a day
	 * has a count of 4 > 3 and is refused until the daily reset.
	 */
	public static final int DEFAULT_MAX_NUM_PER_TIME_HIGH = 3;//3次/天
	
	
	private int maxNumPerTime;// 请求处理 次数.
	
	private int maxNumPerTimeHigh;
	
	private int checkPeriod;

	private int checkPeriodHigh;
	
	public IpCheckUtil(int checkPeriod, int maxNumPerTime, int checkPeriodHigh, int maxNumPerTimeHigh) {
		this.checkPeriod = checkPeriod;
		this.checkPeriodHigh = checkPeriodHigh;
		this.maxNumPerTime = maxNumPerTime;
		this.maxNumPerTimeHigh = maxNumPerTimeHigh;
		// Each task runs on its own single-thread scheduler with no initial delay, so the lists
		// load and the windows start at construction; checkPeriod and checkPeriodHigh must be
		// positive or scheduleAtFixedRate throws IllegalArgumentException.
		Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				ipLoadSchedule();
			}
		}, 0, 60, TimeUnit.SECONDS);
		
		Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				checkSchedule();
			}
		}, 0, checkPeriod, TimeUnit.SECONDS);
		
		Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				checkScheduleHigh();
			}
		}, 0, checkPeriodHigh, TimeUnit.SECONDS);
	}

	private void ipLoadSchedule() {
		String whiteUrl = null;
		String blackUrl = null;
		// Test and production environments read the lists from different hosts.
		if (TudouUtil.isTestEnv()) {
			whiteUrl = "http://conf-test.example/ipconf/whiteips.txt";
			blackUrl = "http://conf-test.example/ipconf/blockips.txt";
		} else {
			whiteUrl = "http://conf.example/ipconf/whiteips.txt";
			blackUrl = "http://conf.example/ipconf/blockips.txt";
		}
		Set<String> whiteSet = loadIPSet(whiteUrl);
		Set<String> blackSet = loadIPSet(blackUrl);
		// A null set means the download failed, so the previous list stays in force; a blank file
		// yields an empty set, which does clear the list.
		if (whiteSet != null) {
			白名单IPS = whiteSet;
			logger.error("load WhiteIPs data sucessfully");
		}
		if (blackSet != null) {
			黑名单IPS = blackSet;
			logger.error("load BlockIPs data sucessfully");
		}
	}
	
	private void checkSchedule() {
		try {
			// The live map is replaced before scanning, so requests arriving now count toward the
			// new window while the closed one is read.
			CountHashMap<Integer> ips = this.ips;
			this.ips = new CountHashMap<Integer>(MX_NUM);
			logger.error("ipsSize : " + ips.size());
			for (Map.Entry<Integer, Integer> entry : ips.entrySet()) {//check for ips
				int ip = entry.getKey();
				int count = entry.getValue();
				// Only addresses over the limit for this window get one more strike in ipsHigh.
				if (count > maxNumPerTime) {
					this.ipsHigh.addCount(ip);
					logger.error("ip: " + WebTool.long2ip(ip) + "," + count);
				}
			}
			logger.error("ipsHighSize : " + ipsHigh.size());
			for (Map.Entry<Integer, Integer> entry : ipsHigh.entrySet()) {
				logger.error("ipHigh: " + WebTool.long2ip(entry.getKey()) + "," + entry.getValue());
			}
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
		}
	}
	
	private void checkScheduleHigh() {
		try {
			CountHashMap<Integer> ipsHigh = this.ipsHigh;
			this.ipsHigh = new CountHashMap<Integer>(MX_NUM);
			logger.error("ipsHighSize : " + ipsHigh.size());
			for (Map.Entry<Integer, Integer> entry : ipsHigh.entrySet()) {
				int count = entry.getValue();
				// Only logs the addresses that were being refused; check does the blocking itself,
				// and the swap above ends it for the next window.
				if (count > maxNumPerTimeHigh) {
					logger.error("ipHigh: " + WebTool.long2ip(entry.getKey()) + "," + entry.getValue());
				}
			}
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
		}
	}
	
	private static Set<String> loadIPSet(String url) {
		Set<String> ipset = new HashSet<String>();
		try {
			String text = HTTPLongClient.getUrlContent(url, true, "utf-8");
			if (StringUtils.isBlank(text)) {
				return ipset;
			} else {
				// Lines are split on newline only; the trim below also drops a trailing carriage
				// return from CRLF files.
				String[] lines = text.split("\n");
				for (String ip : lines) {
					if (StringUtils.isEmpty(ip) || ip.startsWith("#")) {//过滤空行, 注释行
						continue;
					}
					// Entries containing a slash go to RequestUtil.addIpSplit instead of being
					// stored as written.
					if (ip.indexOf("/") != -1) {
						RequestUtil.addIpSplit(ipset, ip.trim());
					} else {
						ipset.add(ip.trim());
					}
				}
			}
		} catch (Throwable th) {
			logger.error(StrUtils.ex2Str(th));
			return null;
		} finally {
			logger.debug("ipset:" + ipset);
		}
		return ipset;
	}
	
	/**
	 * 如果用户在黑名单中 则返回false
	 * 如果在白名单里 则不用检测
	 * 检测请求数:ips,ipsHigh
	 * 
	 * @param request
	 * @return
	 */
	public boolean check(HttpServletRequest request) {
		//检查黑名单
		String ip = RequestUtil.getIP(request);
		// The blacklist is checked first, so an address on both lists is refused.
		if (is黑名单IPS(ip.trim())) {
			logger.info("++++++++++++++++++++++the userIp is outer ip : " + ip);
			return false;
		}
		
		if (is白名单IPS(ip.trim())) {
			return true;
		}
		
		// The header details are only used in the refusal log messages.
		String userAgentInfo = "User-Agent : " + request.getHeader("User-Agent") + ", referer : " + request.getHeader("referer") + ", x-forwarded : " + request.getHeader("x-forwarded-for")
				+ ", client_ip : " + request.getHeader("client_ip");
		return check(ip, userAgentInfo);
	}
	
	public boolean check(String ip, String userAgentInfo) {
		int tmp_ip = WebTool.ip2Int(ip);
		// The long-window strike count is read before counting, so requests from an address
		// already blocked this way add nothing to ips.
		Integer count = this.ipsHigh.get(tmp_ip);
		if (count != null && count > this.maxNumPerTimeHigh) {
			logger.info("too much access iphigh : " + ip + ", " + this.maxNumPerTimeHigh + ", " + userAgentInfo);
			return false;
		}
		// Counts this request, then compares the value addCount returns with the per-window limit;
		// with a limit of 20, a returned count of 21 is refused.
		count = this.ips.addCount(tmp_ip);
		if (count > this.maxNumPerTime) {
			logger.info("too much access ip : " + ip + ", " + count + ", " + userAgentInfo);
			return false;
		}
		return true;
	}
	
	private boolean is黑名单IPS(String ip) {
		// Matches if any of the strings RequestUtil.ipSplit4Segment derives from the address is in
		// the set.
		String ips[] = RequestUtil.ipSplit4Segment(ip);
		for (String ipSeq : ips) {
			if (黑名单IPS.contains(ipSeq)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean is白名单IPS(String ip) {
		String ips[] = RequestUtil.ipSplit4Segment(ip);
		for (String ipSeq : ips) {
			if (白名单IPS.contains(ipSeq)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Prints the sets that RequestUtil.addIpSeq and RequestUtil.addIpSplit build from the same
	 * range entry, so the two can be compared.
	 */
	public static void main(String[] args) {
		Set<String> ipset = new HashSet<String>();
		Set<String> ipset1 = new HashSet<String>();
		String[] aa = new String[] {"10.34.12.20/24"};
		for(String ip : aa) {
			RequestUtil.addIpSeq(ipset1, ip.trim());
			if (ip.indexOf("/") != -1) {
				RequestUtil.addIpSplit(ipset, ip.trim());
			} else {
				ipset.add(ip);
			}
		}
		System.out.println(ipset1);
		System.out.println(ipset);
	}
}
