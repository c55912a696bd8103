/*
 * Stores Integer, Long, Short and Byte values for a disk-mapped list at a fixed width per type: 4,
 * 8, 2 and 1 bytes. serialize writes a value big-endian, and unserializ turns the byte array back
 * into a boxed number. The length of that array alone picks the type it decodes to, so it must
 * match the width given for the list's class.
 */
package com.eltevel.utils.collection;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * use map mode to save Number-Object to disk;<br>
 * parameter int maxCount is to limit most Number objects can be saved.<br>
 * current supported types: Integer, Long, Short, Byte
 */
public class DiskMappedNumberList<E extends Number> extends DiskMappedList<E> {

	public DiskMappedNumberList(int maxCount, Class<E> clazz, String filePath)
			throws FileNotFoundException, IOException {
		super(maxCount, clazz, filePath);
	}

	@Override
	public int getBytesPerObjByClass(Class<E> clazz) {
		int bytesPerObj;
		// Any other Number class, such as Float or Double, throws here, so such a list can't get a
		// slot width.
		if (clazz == Integer.class) {
			bytesPerObj = 4;
		} else if (clazz == Long.class) {
			bytesPerObj = 8;
		} else if (clazz == Short.class) {
			bytesPerObj = 2;
		} else if (clazz == Byte.class) {
			bytesPerObj = 1;
		} else {
			throw new UnsupportedOperationException();
		}
		return bytesPerObj;
	}

	@Override
	byte[] serialize(Number number) {
		// Only these four boxed types are handled; any other Number subclass falls through to the
		// throw below.
		if (number instanceof Integer) {
			return int2Byte((Integer) number);
		} else if (number instanceof Long) {
			return long2Byte((Long) number);
		} else if (number instanceof Short) {
			return short2Byte((Short) number);
		} else if (number instanceof Byte) {
			byte[] temp = new byte[1];
			temp[0] = (Byte) number;
			return temp;
		}
		throw new UnsupportedOperationException();
	}

	private static byte[] short2Byte(Short number)  {
		byte[] temp = new byte[2];
		temp[0] = (byte) ((number >> 8) & 0xff);
		temp[1] = (byte) (number & 0xff);
		return temp;
	}

	private static byte[] int2Byte(Integer number) {
		byte[] temp = new byte[4];
		// The most significant byte comes first, so 258 becomes {0, 0, 1, 2}.
		temp[0] = (byte) ((number >> 24) & 0xff);
		temp[1] = (byte) ((number >> 16) & 0xff);
		temp[2] = (byte) ((number >> 8) & 0xff);
		temp[3] = (byte) (number & 0xff);
		return temp;
	}

	
	private static byte[] long2Byte(Long number) {
		byte[] temp = new byte[8];
		temp[0] = (byte) ((number >> 56) & 0xff);
		temp[1] = (byte) ((number >> 48) & 0xff);
		temp[2] = (byte) ((number >> 40) & 0xff);
		temp[3] = (byte) ((number >> 32) & 0xff);
		temp[4] = (byte) ((number >> 24) & 0xff);
		temp[5] = (byte) ((number >> 16) & 0xff);
		temp[6] = (byte) ((number >> 8) & 0xff);
		temp[7] = (byte) (number & 0xff);
		return temp;
	}

	@Override
	E unserializ(byte[] bytes) {
		// A wrapped ByteBuffer reads big-endian by default, which matches the shift-based writers
		// above, so {0, 0, 1, 2} reads back as 258.
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		E object = null;
		// The byte count chooses the boxed type, and the cast to E is unchecked. A length other
		// than 1, 2, 4 or 8 throws.
		switch (bytes.length) {
		case 1:
			object = (E) Byte.valueOf(buffer.get());
			break;
		case 2:
			object = (E) Short.valueOf(buffer.getShort());
			break;
		case 4:
			object = (E) Integer.valueOf(buffer.getInt());
			break;
		case 8:
			object = (E) Long.valueOf(buffer.getLong());
			break;
		default:
			throw new UnsupportedOperationException();
		}
		return object;
	}

	@Override
	boolean rejectWhenFull(E object) {
		return false;
	}
}
