/*
 * Sends one request over UDP and blocks until the reply carrying the same random id comes back.
 * Payloads up to MAX_UDP_PACKAGE_SIZE - 4 bytes go out as one packet with an 8-byte header of id
 * and length. Larger ones, up to MAX_UDP_PACKAGE_SIZE * UDP_MULTIBLOCK_COUNT, are split into
 * blocks by UpdSocketUtil, which also reassembles multi-block replies. The socket and receive
 * buffer belong to the instance and are reused by every call.
 */
package com.eltevel.utils.mixsocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Random;

import org.apache.log4j.Logger;

public class UdpSocketClient {
	private static Logger logger = Logger.getLogger(UdpSocketClient.class);
	private static Random rnd = new Random();

	String host;
	int port;
	int timeout;
	DatagramSocket socket;
	byte[] receiveBuf = new byte[MixSocketConfig.MAX_UDP_PACKAGE_SIZE + 4]; // 8 header bytes and MAX_UDP_PACKAGE_SIZE - 4 of data

	public UdpSocketClient(String host, int port, int timeout) throws SocketException {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		socket = new DatagramSocket();
		socket.setSoTimeout(timeout);
		// The OS receive buffer holds a whole burst of the most blocks a multi-block reply can
		// have, so later blocks can queue while earlier ones are read.
		socket.setReceiveBufferSize(UpdSocketUtil.maxBlockCount() * MixSocketConfig.MAX_UDP_PACKAGE_SIZE);
	}

	public byte[] send(byte[] data) throws IOException, MixSocketException {
		try {
			// The id lets the receive loop below skip replies that belong to other requests.
			int id = rnd.nextInt(1000000);
			InetAddress inetAddr = InetAddress.getByName(host);
			// 如果超过单个UDP包最大长度,则分包发送
			if (data.length > MixSocketConfig.MAX_UDP_PACKAGE_SIZE * MixSocketConfig.UDP_MULTIBLOCK_COUNT) {
				throw new MixSocketException("udp packet not nore than " + (MixSocketConfig.MAX_UDP_PACKAGE_SIZE - 4));
			} else if (data.length > MixSocketConfig.MAX_UDP_PACKAGE_SIZE - 4) {
				UpdSocketUtil.sendMultiBock(id, data, socket, inetAddr, port);
			} else {
				ByteArrayOutputStream os1 = new ByteArrayOutputStream();
				DataOutputStream dos1 = new DataOutputStream(os1);
				dos1.writeInt(id);
				dos1.writeInt(data.length);
				dos1.write(data);
				dos1.close();
				os1.close();
				byte[] senddata = os1.toByteArray();
				DatagramPacket packet = new DatagramPacket(senddata, senddata.length, inetAddr, port);
				socket.send(packet);
			}
			// Each receive waits at most timeout ms. SocketTimeoutException is not a
			// SocketException, so it leaves this method as a plain IOException and never reaches
			// the reconnect handler.
			while (true) {
				DatagramPacket receivePacket = new DatagramPacket(receiveBuf, receiveBuf.length);
				socket.receive(receivePacket);
				// process recevie packet...
				ByteArrayInputStream is = new ByteArrayInputStream(receivePacket.getData());
				DataInputStream dis = new DataInputStream(is);
				int tid_resp = dis.readInt();
				int dataLen = dis.readInt();
				if (tid_resp != id) {
					continue;// 去取下一个包
				}
				// 处理多包逻辑 用负数标示
				if (dataLen >= MixSocketConfig.MULTI_BLOCK_BASE && dataLen <= MixSocketConfig.MULTI_BLOCK_TOP) {
					return UpdSocketUtil.receiveMultiBlock(id, dataLen, dis, socket, receiveBuf);
				}
				// The server writes other negative values in place of a length as error codes.
				// Each known code becomes a MixSocketException.
				if (dataLen < 0) {
					dis.close();
					if (MixSocketConfig.INFO_DATA_ERROR == dataLen) {
						throw new MixSocketException("INFO_DATA_ERROR", MixSocketConfig.INFO_DATA_ERROR);
					} else if (MixSocketConfig.INFO_SERVER_ERROR == dataLen) {
						throw new MixSocketException("INFO_SERVER_ERROR", MixSocketConfig.INFO_SERVER_ERROR);
					} else if (MixSocketConfig.INFO_RET_DATA_TOO_BIGGER == dataLen) {
						throw new MixSocketException("INFO_RET_DATA_TOO_BIGGER", -2);
					} else {
						throw new MixSocketException("unknown error (len=" + dataLen + ")");
					}
				}
				// A length above one packet's payload cannot use the single-packet layout, so the
				// call ends with a RuntimeException.
				if (dataLen > MixSocketConfig.MAX_UDP_PACKAGE_SIZE - 4) {
					dis.close();
					new MixSocketException("INFO_DATA_ERROR", MixSocketConfig.INFO_DATA_ERROR);
					throw new RuntimeException("error execute path");
				}
				byte[] retdata = new byte[dataLen];
				dis.read(retdata);
				dis.close();
				return retdata;
			}
		} catch (SocketException e) {
			logger.warn("SocketException and Sleep 10s ", e);
			// The new socket gets the same timeout and buffer size before the old one is closed,
			// so the field always holds an open socket for the next call. The 10 s pause and the
			// RuntimeException apply only to SocketException.
			DatagramSocket tmp = socket;// 关闭 重新建立链接
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			socket.setReceiveBufferSize(UpdSocketUtil.maxBlockCount() * MixSocketConfig.MAX_UDP_PACKAGE_SIZE);
			tmp.close();
			try {
				Thread.sleep(10000);
			} catch (InterruptedException ie) {
			}
			throw new RuntimeException(e.toString());
		}
	}

}
