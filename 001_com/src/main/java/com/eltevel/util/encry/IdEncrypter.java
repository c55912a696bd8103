/*
 * Decodes a URL-safe Base64 code, reads the bytes as a big-endian long and returns its low 32 bits
 * as an int.
 */
package com.eltevel.util.encry;

import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * 视频URL中11位编码与数字id的转换: 编码是id的大端字节的URL安全Base64
 */
public class IdEncrypter {

	public static int decrypt(String code) {
		return (int) ByteBuffer.wrap(Base64.getUrlDecoder().decode(code)).getLong();
	}
}
