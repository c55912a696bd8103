/*
 * Walks a string with a cursor that each read advances. Reads are either a count of chars or an
 * estimated byte width, with CJK and full-width chars counted as two.
 */
package com.eltevel.utils.lang;

public class CharStream {
	private String data;
	private int position;

	public CharStream(String s) {

		data = s;
		position = 0;

	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getIndex() {
		return position;
	}

	public void setIndex(int index) {
		this.position = index;
	}

	/**
	 * The end is clamped to the data length. With "abc" at position 2, read(5) returns "c" and the
	 * next call returns null.
	 */
	public String read(int size) {
		int index = position;
		position += size;
		if (position > data.length()) {
			position = data.length();
		}
		if (index == position) {
			return null;
		}
		return data.substring(index, position);
	}

	/**
	 * 按字节长度读取字符，汉字和全角字符计为两个字节
	 */
	public String readByBytes(int byteLen) {
		int count = 0;
		int index = position;
		while (true) {
			char ch = read();

			if (ch == 65535) {

				return subString(index, position);

			}
			try {
				int charByteLen = this.getCharByteLength(ch);
				count += charByteLen;
			} catch (Exception e) {
			}
			// Stops once count reaches byteLen, so a two-byte char can overshoot: readByBytes(3)
			// on "中文" returns both chars (4 bytes).
			if (count < byteLen)
				continue;
			else
				break;

		}
		return subString(index, position);
	}

	public char read() {

		int index = position;
		if (index >= data.length()) {
			return '\uFFFF'; // no more character
		}
		position++;
		return data.charAt(index);

	}

	public String subString(int start, int end) {
		return data.substring(start, end);
	}

	/**
	 * 字符所占的字节数
	 */
	private int getCharByteLength(char ch) {
		int len = 0;
		// for CJK
		if (ch >= '\u4E00' && ch <= '\u9FBB') {
			len = 2;
			return len;
		}

		if (ch >= '\uFF00' && ch <= '\uFFEF') {
			len = 2;
			return len;
		}

		// Chars 0xA1 to 0xFF are measured by encoding them in GBK.
		if (ch <= 0x7F) // ASCII (GBK: one byte)
			len = 1;
		else if (ch >= 0xA1 && ch <= 0xFF)
			len = String.valueOf(ch).getBytes(java.nio.charset.Charset.forName("GBK")).length;
		else
			len = 2;
		return len;
	}

}
