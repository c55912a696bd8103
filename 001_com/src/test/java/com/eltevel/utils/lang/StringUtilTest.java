/*
 * Checks StringUtil's Base64 MD5 against a fixed digest, and where base64Str breaks its lines.
 */
package com.eltevel.utils.lang;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void md5ByBase64OfKnownInput() {
		assertEquals("XUFAKrxLKna5cZ2REBfFkg==", StringUtil.md5ByBase64("hello"));
	}

	@Test
	public void base64StrBreaksLinesAsTheOldEncoder() {
		String nl = System.lineSeparator();
		String line = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8gISIjJCUmJygpKissLS4vMDEyMzQ1Njc4";
		// Bytes 0 to 56 twice: 57 bytes make exactly 76 Base64 characters, so each half is one
		// full line ending in the platform separator.
		byte[] twoLines = new byte[114];
		for (int i = 0; i < twoLines.length; i++) {
			twoLines[i] = (byte) (i % 57);
		}
		assertEquals(line + nl + line + nl, StringUtil.base64Str(twoLines));
		assertEquals("AAEC", StringUtil.base64Str(new byte[] { 0, 1, 2 }));
	}
}
