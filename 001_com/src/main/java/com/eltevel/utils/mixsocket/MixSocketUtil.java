/*
 * Static helpers that build datagram packets, an eight-byte reply body holding two ints, and a
 * simple checksum.
 */
package com.eltevel.utils.mixsocket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

public class MixSocketUtil {

	private static Logger logger = Logger.getLogger(MixSocketUtil.class);

	public static DatagramPacket createPacket(byte[] data, InetAddress address,
			int port) throws IOException {
		return new DatagramPacket(data, data.length, address, port);
	}

	/**
	 * DataOutputStream writes big-endian, so the result is eight bytes: errorNo, then errorInfo,
	 * four bytes each.
	 */
	public static byte[] createIntResponseData(int errorNo, int errorInfo)
			throws IOException {
		ByteArrayOutputStream os1 = new ByteArrayOutputStream();
		DataOutputStream odata = new DataOutputStream(os1);
		odata.writeInt(errorNo);
		odata.writeInt(errorInfo);
		odata.close();
		os1.close();
		return os1.toByteArray();
	}

	public static DatagramPacket createPacket(byte[] data, String addressStr, int port)
			throws IOException {
		return createPacket(data, InetAddress.getByName(addressStr), port);
	}

	/**
	 * Adds the bytes as signed values and then adds the length: bytes 1, -1, 5 with len 3 give 5 +
	 * 3 = 8, and a byte 0xFF counts as -1.
	 */
	public static int calDataSum(byte[] data, int offset, int len) {
		int sum = 0;
		for (int i = 0; i < len; ++i) {
			sum += data[i + offset];
		}
		sum += len;
		return sum;
	}
}
