/*
 * Stores strings as single bytes, one per character, for a disk-mapped list whose slot width,
 * bytesPerString, is given to the superclass and also kept here to answer getBytesPerObjByClass.
 */
package com.eltevel.utils.collection;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DiskMappedStringList extends DiskMappedList<String> {
	private int bytesPerString = 0;

	public DiskMappedStringList(int maxCount, int bytesPerString,
			String filePath) throws FileNotFoundException, IOException {
		super(maxCount, bytesPerString, filePath);
		this.bytesPerString = bytesPerString;
	}

	public int getBytesPerString() {
		return bytesPerString;
	}

	public void setBytesPerString(int bytesByString) {
		this.bytesPerString = bytesByString;
	}

	@Override
	int getBytesPerObjByClass(Class<String> clazz) {
		return bytesPerString;
	}

	@Override
	boolean rejectWhenFull(String obj) {
		return false;
	}

	@Override
	byte[] serialize(String str) {
		byte[] temp = new byte[str.length()];
		for (int i = 0; i < str.length(); i++) {
			char character = str.charAt(i);
			// Rejecting chars above 127 lets each one fit in one byte, e.g. "ab" becomes {97, 98}.
			// The array is as long as the string, not bytesPerString.
			if (character > 127) {
				throw new UnsupportedOperationException(
						"charactor not support");
			}
			temp[i] = (byte) character;
		}
		return temp;
	}

	@Override
	String unserializ(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		// Every byte becomes one char, including any zero bytes in the array.
		for (int i = 0; i < bytes.length; i++) {
			sb.append((char) buffer.get());
		}

		return sb.toString();
	}
}
