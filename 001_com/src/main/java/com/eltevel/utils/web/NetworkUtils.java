/*
 * Maps an IPv4 address string to an operator code, using a subnet list that is downloaded from a
 * config URL into a directory under the classpath root. On class initialization, load stores the
 * file on disk, or accepts a copy already there. It then builds a DaemonCache whose loader parses
 * the file into an IpAllSet, and schedules a re-download every two hours. Each lookup goes through
 * that cache. A binary search picks the subnet with the largest begin address not above the IP,
 * and its end address confirms the match.
 */
package com.eltevel.utils.web;

import com.eltevel.utils.cache.DaemonCache;
import com.eltevel.utils.cache.DaemonCacheDataCallBack;
import com.eltevel.utils.client.HTTPLongClient;
import com.eltevel.utils.file.FileTool;
import com.eltevel.utils.lang.StrUtils;
import com.eltevel.utils.lang.TudouUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class NetworkUtils {

	private static final Logger logger = Logger.getLogger(NetworkUtils.class);

	private static final String CLASSPATH = FileTool.getClassPath();

	private static final String DERAULT_CHARSET_NAME = "UTF-8";

	// 本地IP数据库磁盘数据是否已初始化
	private static boolean isInit = false;

	private static final String NETWORK_PATH = "networkCode.txt";

	private static File networkDir = new File(CLASSPATH + "networkDir");

	private static File networkLocalFile = new File(CLASSPATH + "networkDir/" + NETWORK_PATH);

	// 定期更新间隔时间，2小时下载一次
	private static final int 每2个小时载一次NetworkCode = 2;

	private static final String IP_SEPARATOR = ":";

	private static DaemonCache<Integer, IpAllSet> ipAllSetLocalCache = null;

	private static final Integer KEY = 0;

	private static final String UNKNOW = "UNKNOW";

	private static final String urlTest = "http://conf-test.example/tvc/networkCode.txt";

	private static final String urlWww = "http://conf.example/tvc/networkCode.txt";

	/**
	 * The URL is picked once, when the class is initialized, so switching environments later has
	 * no effect.
	 */
	private static final String NETWORK_URL = TudouUtil.isTestEnv() ? urlTest : urlWww;

	static {
		// Any failure here makes class initialization fail, so the first use of NetworkUtils
		// throws instead of answering from missing data.
		try {
			load();
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
			throw new RuntimeException(e);
		}

	}

	public static void load() {
		if (!networkDir.exists()) {
			// mkdir creates only the last directory level, so the classpath directory itself must
			// already exist.
			if (!networkDir.mkdir()) {
				throw new RuntimeException("mkdir networkDir error!");
			}
		}

		// loadNetworkCode succeeds when the download works or when an older networkCode.txt is
		// already on disk.
		boolean isLoad = loadNetworkCode();

		// 倘若首次载入失败，则重新再次载入一次
		if (!isLoad) {
			isLoad = loadNetworkCode();
		}

		if (!isLoad) {
			throw new RuntimeException("networkCode.txt load fail!");
		}

		// The cache is built only after the file is known to exist, because its loader ignores the
		// key and rereads the whole file.
		ipAllSetLocalCache = new DaemonCache<Integer, IpAllSet>(7200L, 0L, 0L, new DaemonCacheDataCallBack<Integer, IpAllSet>() {

			@Override
			public IpAllSet getDataByKey(Integer key) {
				return getAllIpInfos();
			}

		});

		ipAllSetLocalCache.setLocalCacheSize(2);
		// 启动每隔2小时就调用一次的定时任务
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(new Runnable() {
			// This runs two hours after load and then every two hours. It only replaces the file,
			// so parsed data changes only when the cache calls getAllIpInfos again. A failed
			// download is logged and leaves the old file in place.
			public void run() {
				long begin = System.currentTimeMillis();
				download2LocalFile(NETWORK_URL, networkLocalFile);
				long end = System.currentTimeMillis();
				logger.info("download2LocalFile: " + (end - begin) + " ms.");
			}
		}, 2, 2, TimeUnit.HOURS);

	}

	private static boolean loadNetworkCode() {
		boolean loadSuc = false;
		loadSuc = download2LocalFile(NETWORK_URL, networkLocalFile);
		if (!loadSuc) {
			if (networkLocalFile.exists()) {
				loadSuc = true;
			}
		}
		return loadSuc;
	}

	/**
	 * 将url指向的文件下载到本地指定的文件
	 * 
	 * @param url
	 * @param file
	 * @return
	 */
	private static boolean download2LocalFile(String url, File file) {
		boolean success = false;
		try {
			byte[] bt = HTTPLongClient.newInstance().download(url, Collections.EMPTY_LIST);
			// A null or empty response counts as failure and leaves the existing file untouched.
			if (bt == null || bt.length == 0) {
				return success;
			} else {
				// Writing to a .tmp file and moving it atomically means readers never see a
				// half-written file. If the file system cannot do an atomic move, the exception is
				// caught and false is returned.
				File tmpFile = new File(file.getPath() + ".tmp");
				FileUtils.writeByteArrayToFile(tmpFile, bt);
				Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				success = true;
			}
		} catch (Throwable th) {
			logger.error("download " + url + " error: " + StrUtils.ex2Str(th));
			success = false;
		}
		return success;
	}

	/**
	 * Each line must be ip:maskBits:operCode, and a line with fewer fields throws. For a line with
	 * mask 24, maskBits becomes 8 and ipcount 256, so endip is beginip + 255.
	 */
	private static IpEntity assembleIpEntity(String ipline) {
		String arr[] = StringUtils.split(ipline, IP_SEPARATOR);
		String ipStr = arr[0];
		String maskBitsStr = arr[1];
		String operCode = arr[2];
		// 调用IP子网分配的通用算法
		// 根据子网遮罩位数算出该子网需要分配的ip个数
		int maskBits = 32 - Integer.valueOf(maskBitsStr);
		double ipcount = Math.pow(2, maskBits);
		// 开始Ip地址
		long beginip = IPUtils.ip2long(ipStr);
		long endip = beginip + (int) ipcount - 1;
		IpEntity ipEntity = new IpEntity();
		ipEntity.setBeginIp(beginip);
		ipEntity.setEndIp(endip);
		ipEntity.setOperCode(operCode);

		return ipEntity;
	}

	/**
	 * 读取磁盘文件networkCode.txt，为每一行的IP子网创建IPEntity对象，并将这些IPEntity实例对象读入内存HashMap以及按开始IP大小的升序排序的长整型数字数组。
	 */
	private static IpAllSet getAllIpInfos() {
		List<String> lineList = FileTool.readFile(networkLocalFile, DERAULT_CHARSET_NAME);
		if (CollectionUtils.isEmpty(lineList)) {
			throw new RuntimeException("IpAllSet is null!");
		}
		// If two lines share a begin address, the later line replaces the earlier one. The sorted
		// array is built from the map keys, so it holds no duplicates.
		Map<Long, IpEntity> ipMap = new HashMap<Long, IpEntity>(lineList.size());
		for (String ipline : lineList) {
			IpEntity ipEntity = assembleIpEntity(ipline);
			ipMap.put(ipEntity.getBeginIp(), ipEntity);
		}

		// 将beginIpNumbers从小到大排序
		Long[] array = new Long[ipMap.size()];
		int i = 0;
		Set<Long> keySet = ipMap.keySet();
		for (Long ipbegin : keySet) {
			array[i++] = ipbegin;
		}
		// binarySearch relies on this ascending order.
		Arrays.sort(array);

		IpAllSet ipAllSet = new IpAllSet();
		ipAllSet.setIpBeginNumbers(array);
		ipAllSet.setIpMap(ipMap);
		return ipAllSet;

	}

	private static IpEntity search(Long ip) {
		IpAllSet ipAllSet = ipAllSetLocalCache.get(KEY);
		if (ipAllSet == null) {
			// If the cache returns null, the file is parsed again for this call only, and the
			// result is not stored.
			ipAllSet = getAllIpInfos();
		}

		Long[] beginIpNumbers = ipAllSet.getIpBeginNumbers();
		// 用二分法查找IP子网开始数字列表（beginIpNumbers）中左边最接近且小于等于查找IP的值。
		int foundIpBeginIndex = binarySearch(beginIpNumbers, ip);
		// A negative index means the IP is below every subnet start.
		if (foundIpBeginIndex < 0) {
			return null;
		}
		// 从IP录数组中取得查找IP左边最接近且小于等于查找IP的值。
		Long foundIpBegin = beginIpNumbers[foundIpBeginIndex];

		Map<Long, IpEntity> ipMap = ipAllSet.getIpMap();
		IpEntity ipEntity = ipMap.get(foundIpBegin);

		// This rejects IPs that fall in a gap. With begins [100, 200] and IP 150, index 0 is
		// chosen, but if that entity ends at 127 the result is null.
		if (ipEntity == null || ipEntity.getEndIp() < ip) {
			return null;
		}
		return ipEntity;
	}

	/**
	 * @param ip
	 * @return
	 */
	public static String searchOperCodeByIp(String ip) {
		// UNKNOW is returned for an unparseable IP, an IP with no matching subnet, or any
		// exception during lookup.
		String operator = UNKNOW;
		try {

			long ipNum = IPUtils.ip2long(ip);
			IpEntity ipEntity = search(ipNum);
			if (ipEntity != null) {
				operator = ipEntity.getOperCode();
			}
		} catch (Exception exp) {
			logger.error(StrUtils.ex2Str(exp));
		}
		return operator;
	}

	/**
	 * 用二分法在IP控制数字范围数组中查找参数<code>searchIpNumber</code> IP数字的控制范围 第一个参数ipBeginNumbers:从小到大排序的IP开始数组
	 * 第二个参数searchIpNumber: 需要查找IP控制范围 的IP数字
	 */
	private static int binarySearch(Long[] ipBeginNumbers, Long searchIpNumber) {
		// 比所有开始IP都小: 未找到
		if (searchIpNumber < ipBeginNumbers[0]) {
			return -1;
		}
		// 先确定搜索的IP是否是最后一个
		if (searchIpNumber >= ipBeginNumbers[ipBeginNumbers.length - 1]) {
			return ipBeginNumbers.length - 1;
		}
		// Between the two edge checks, the loop keeps ipBeginNumbers[low] ≤ search <
		// ipBeginNumbers[high] and stops when high = low + 1. For example, with [10,20,30,40] and
		// 25: mid=1 (20<25), so low=1; mid=2 (30>25), so high=2; mid=1 again with high-mid==1 and
		// mid==low, so it returns index 1.
		int low = 0;
		int high = ipBeginNumbers.length - 1;

		while (low <= high) {
			// mid 中点索引
			final int mid = (low + high) >> 1;
			final long midVal = ipBeginNumbers[mid];

			// 为防止同一个Mid的计算而导致无穷循环，再次缩进
			if (midVal < searchIpNumber) {
				if (high - mid == 1) {// 更新low成mid
					if (mid == low) {
						return mid;
					} else {
						low = mid;
						continue;
					}
				} else {
					low = mid;
					continue;
				}
			} else if (midVal > searchIpNumber) {
				if (high - mid == 1) {// 更新high成mid
					if (mid == low) {
						return mid;
					} else {
						high = mid;
						continue;
					}
				} else {
					high = mid;
					continue;
				}
			} else {
				return mid; // key found
			}

		}
		// 未找到该Key时返回-(low+1)
		return -(low + 1); // key not found.
	}

	/**
	 * This polls one lookup every ten seconds forever. An interrupt is printed and the loop
	 * continues.
	 */
	public static void main(String[] args) {
		while (true) {
			try {
				Thread.sleep(10 * 1000);
				System.out.println(NetworkUtils.searchOperCodeByIp("203.0.113.143"));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
