/*
 * Runs a UDP request/reply server on one background thread that serves one datagram exchange at a
 * time. Each request carries an id and a length. Its payload, or the blocks reassembled by
 * UpdSocketUtil, goes to the ServerHandler, and the handler's bytes go back to the sender under
 * the same id. Replies too large for one packet are split into blocks. Failures are answered with
 * an error code written where the length would be.
 */
package com.eltevel.utils.mixsocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * UDP服务器端
 * 
 */
public class UdpSocketServer{
	private static Logger logger = Logger.getLogger(UdpSocketServer.class);
	private int port;
	private String host;
	private UdpThread thread = null;
	private ServerHandler handler;

	public UdpSocketServer(int port) {
		this.port = port;
		this.host = null;
	}

	public UdpSocketServer(String host, int port) {
		this.port = port;
		this.host = host;
	}

	public void setServerHandler(ServerHandler handler) {
		this.handler = handler;
	}

	public void startUp() {
		// Only the first call starts a thread. The field stays set after shutdown, so later calls
		// start nothing.
		if (thread == null) {
			thread = new UdpThread();
			thread.start();
		}
	}

	public void shutdown() {
		if (thread != null) {
			// Closing the socket breaks a blocked receive with an exception. work() logs it, waits
			// 2 s, then sees isRun false and leaves its loop.
			thread.isRun = false;
			thread.socket.close();
		}
	}

	class UdpThread extends Thread {
		volatile boolean isRun = false;// true 运行中 false用于退出主循环
		byte[] recBufr = new byte[MixSocketConfig.MAX_UDP_PACKAGE_SIZE + 4]; // 8 header bytes and MAX_UDP_PACKAGE_SIZE - 4 of data
		DatagramSocket socket = null;

		void receiveAndReply() throws Exception {
			DatagramPacket packet = new DatagramPacket(recBufr, recBufr.length);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException t) {
				// The 2 s socket timeout set in work() ends up here, which lets the loop re-check
				// isRun.
				return;
			}
			// process recevie packet...
			// 读取协议
			ByteArrayInputStream is = new ByteArrayInputStream(packet.getData());
			DataInputStream dis = new DataInputStream(is);
			int id = dis.readInt();
			int len = dis.readInt();
			// Lengths above one packet's payload, and negative values above MULTI_BLOCK_TOP, get
			// an INFO_DATA_ERROR reply. Values inside the multi-block range pass on.
			if (len > (MixSocketConfig.MAX_UDP_PACKAGE_SIZE - 4) || (len < 0 && len > MixSocketConfig.MULTI_BLOCK_TOP)) {
				packet = MixSocketUtil.createPacket(MixSocketUtil.createIntResponseData(id, MixSocketConfig.INFO_DATA_ERROR),
						packet.getAddress(), packet.getPort());
				socket.send(packet);
				return;
			}
			try {
				Properties parameter = new Properties();
				// The handler learns the sender's address through the ClientIp property.
				parameter.put("ClientIp", packet.getAddress().getHostAddress());
				ServerHandlerResponse bResp = null;
				try {
					if (len >= MixSocketConfig.MULTI_BLOCK_BASE && len <= MixSocketConfig.MULTI_BLOCK_TOP) {
						byte[] dataNew = UpdSocketUtil.receiveMultiBlock(id, len, dis, socket, recBufr);
						bResp = handler.hander(parameter, dataNew, 0, dataNew.length);
					} else {
						// The handler gets the shared receive buffer at offset 8, so it must use
						// the data before returning, because the next receive overwrites it.
						bResp = handler.hander(parameter, packet.getData(), 8, len);
					}
				} catch (Exception e) {
					// A handler exception, including one from a handler that was never set, leaves
					// bResp null, which is answered below with INFO_SERVER_ERROR.
					logger.error("hander error", e);
				}
				if (bResp != null && bResp.data != null) {
					// Replies follow the same size tiers as client requests. Up to
					// MAX_UDP_PACKAGE_SIZE - 4 bytes go in one packet, up to MAX_UDP_PACKAGE_SIZE
					// * UDP_MULTIBLOCK_COUNT go as blocks, and anything larger gets only an
					// INFO_RET_DATA_TOO_BIGGER code.
					if (bResp.data.length <= (MixSocketConfig.MAX_UDP_PACKAGE_SIZE - 4)) {
						ByteArrayOutputStream os1 = new ByteArrayOutputStream();
						DataOutputStream dos1 = new DataOutputStream(os1);
						dos1.writeInt(id);// 写入响应ID
						dos1.writeInt(bResp.data.length);// 写入数据长度
						dos1.write(bResp.data);
						dos1.close();
						os1.close();
						DatagramPacket respPacket = MixSocketUtil.createPacket(os1.toByteArray(), packet.getAddress(), packet.getPort());
						socket.send(respPacket);
						return;
					} else if (bResp.data.length <= MixSocketConfig.MAX_UDP_PACKAGE_SIZE * MixSocketConfig.UDP_MULTIBLOCK_COUNT) {
						UpdSocketUtil.sendMultiBock(id, bResp.data, socket, packet.getAddress(), packet.getPort());
						return;
					} else {
						DatagramPacket respPacket = MixSocketUtil.createPacket(MixSocketUtil.createIntResponseData(id, MixSocketConfig.INFO_RET_DATA_TOO_BIGGER),
								packet.getAddress(), packet.getPort());
						socket.send(respPacket);
						return;
					}
				} else {
					DatagramPacket respPacket = MixSocketUtil.createPacket(MixSocketUtil.createIntResponseData(id, MixSocketConfig.INFO_SERVER_ERROR),
							packet.getAddress(), packet.getPort());
					socket.send(respPacket);
					return;
				}

			} catch (Throwable e) {
				// A failure while reassembling blocks or sending falls through to the
				// INFO_SERVER_ERROR reply below. If that send fails too, work() logs it and waits.
				logger.error("", e);
			}
			DatagramPacket errPacket = MixSocketUtil.createPacket(MixSocketUtil.createIntResponseData(id, MixSocketConfig.INFO_SERVER_ERROR),
					packet.getAddress(), packet.getPort());
			socket.send(errPacket);
		}

		void work() throws Exception {

			if (host == null) {
				socket = new DatagramSocket(port);
			} else {
				InetAddress inetAdress = InetAddress.getByName(host);
				socket = new DatagramSocket(port, inetAdress);
			}
			// This timeout also limits how long receiveMultiBlock waits for each further block of
			// a request.
			socket.setSoTimeout(2000);
			socket.setReceiveBufferSize(UpdSocketUtil.maxBlockCount() * MixSocketConfig.MAX_UDP_PACKAGE_SIZE);
			while (this.isRun) {
				try {
					receiveAndReply();
				} catch (Exception e) {
					// An error in one exchange is logged and the loop resumes after 2 s, so it
					// does not end the thread.
					logger.error("", e);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		public void run() {
			isRun = true;
			logger.info("UdpSocketServer " + host + ":" + port + " start ...");
			try {
				work();
			} catch (Throwable e) {
				// Failures creating or binding the socket reach here, as do Errors thrown inside
				// the loop, and the thread then ends.
				logger.error("upd server(" + port + ") throw exception,and shutdown", e);
			}
		}
	}
}
