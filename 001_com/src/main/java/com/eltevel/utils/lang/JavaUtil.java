/*
 * Prints debug text to standard output and Base64-encodes byte arrays with the basic encoder.
 */
package com.eltevel.utils.lang;

import java.util.Base64;

/**
 * 调试输出与编码工具
 */
public class JavaUtil {

	public static void debugPrint(String msg) {
		System.out.println(msg);
	}

	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
