/*
 * Size limits and negative status codes for the mixsocket package. The size limits are public and
 * non-final, so they can be changed at runtime.
 */
package com.eltevel.utils.mixsocket;

import org.apache.log4j.Logger;

public class MixSocketConfig {

	public static int MAX_UDP_PACKAGE_SIZE = 4000;

	public static int MAX_TCP_PACKAGE_SIZE = 10 * 1024 * 1024; // 10M

	public static int MIX_TEMP_STORE_SIZE = 200;
	public static int UDP_MULTIBLOCK_COUNT = 299;

	private static Logger logger = Logger.getLogger(MixSocketConfig.class);

	static final int INFO_DATA_ERROR = -1;
	static final int INFO_SERVER_ERROR = -2;
	static final int INFO_RET_DATA_TOO_BIGGER = -3;
	static final int MULTI_BLOCK_TOP = -1000;

	static final int MULTI_BLOCK_BASE = -10000;

}
