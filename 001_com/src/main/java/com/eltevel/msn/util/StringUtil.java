package com.eltevel.msn.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * MSN 字符工具
 */
public class StringUtil {

	/**
	 * SHA-1 摘要, Base64 编码 (msnobject 的 SHA1D/SHA1C)
	 */
	public static String sha1(byte[] data) throws NoSuchAlgorithmException {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
	}
}
