/*
 * Splits a payload into numbered UDP blocks and reassembles them, for both the client and the
 * server. Each block has a 16-byte header of request id, block id, block count and block length,
 * which leaves MAX_UDP_PACKAGE_SIZE - 16 data bytes. Block ids count down from MULTI_BLOCK_BASE +
 * count for the first block to MULTI_BLOCK_BASE + 1 for the last. They sit where a single packet
 * keeps its length, which is how a receiver tells the two layouts apart.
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
import java.net.SocketTimeoutException;

public class UpdSocketUtil {

	/**
	 * 分包发送 客户端 与 服务器端都使用
	 * 
	 * id 请求ID data 待发送 数据 socket 发送用的UDP链接 inetAddr 目标地址 Port UDP端口
	 * 
	 * */
	public static void sendMultiBock(int id, byte[] data, DatagramSocket socket, InetAddress inetAddr, int Port) throws IOException {
		final int BLOCK_LEN = (MixSocketConfig.MAX_UDP_PACKAGE_SIZE - 16);
		// This is ceiling division. With BLOCK_LEN 1000, 2500 bytes give 2 full blocks and a
		// 500-byte remainder, so blockCount is 3 and the ids are MULTI_BLOCK_BASE + 3, + 2 and +
		// 1.
		int blockCount = data.length / BLOCK_LEN;// 总块数
		if ((data.length % BLOCK_LEN) > 0) {
			blockCount++;
		}
		int baseId = blockCount + MixSocketConfig.MULTI_BLOCK_BASE;// 首块ID，后续块ID依次递减
		for (int i = 0; i < blockCount; i++) {
			int blockId = baseId - i;// 块ID
			int blockLen = BLOCK_LEN;// 本块数据长度
			// Only the last block can be short. In the example, i = 2 gives 2500 - 2000 = 500
			// bytes.
			if ((i + 1) * BLOCK_LEN > data.length) {
				blockLen = data.length - i * BLOCK_LEN;
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeInt(id);
			dos.writeInt(blockId);
			dos.writeInt(blockCount);
			dos.writeInt(blockLen);
			dos.write(data, i * BLOCK_LEN, blockLen);
			dos.close();
			os.close();
			socket.send(MixSocketUtil.createPacket(os.toByteArray(), inetAddr, Port));
		}
	}

	/**
	 * 从一个 发送块中接收数据 ，可以接收N多次发送
	 * 
	 * id 接收参数验证用 blockCount 首块的块ID dis 已经读取 id,blockCount后的输入流 socket 数据通道
	 * 
	 * byte[] recv 重复使用的 buffer
	 * */
	public static byte[] receiveMultiBlock(int id, int blockCount, DataInputStream dis, DatagramSocket socket, byte[] recv) throws IOException {
		// The caller has already read the request id and the second header int. The count check
		// below holds only if that packet was block index 0, so a request whose first block
		// arrives late ends in IOException.
		int firstBlockId = blockCount;// 首块ID，含义见发送部分
		blockCount = dis.readInt();// 总块数
		if (blockCount < 1 || blockCount > maxBlockCount() || blockCount != firstBlockId - MixSocketConfig.MULTI_BLOCK_BASE) {
			throw new IOException("invalid block count " + blockCount);
		}
		byte[] data = new byte[readBlockLength(dis)];
		dis.read(data);
		byte[][] recData = new byte[blockCount][];
		recData[0] = data;
		int length = data.length;
		// Each receive waits at most this long. The deadline also bounds the time spent skipping
		// packets from other requests between two matching blocks.
		int timeout = socket.getSoTimeout();
		long deadline = System.currentTimeMillis() + timeout;// 其它请求的包不断到达时，块等待也在超时后结束
		for (int i = 1; i < blockCount; i++) {// 接收正式数据
			DatagramPacket dp = new DatagramPacket(recv, recv.length);
			socket.receive(dp);
			ByteArrayInputStream bis = new ByteArrayInputStream(dp.getData());
			dis = new DataInputStream(bis);
			int tid = dis.readInt();
			if (tid != id) {
				if (timeout > 0 && System.currentTimeMillis() >= deadline) {
					throw new SocketTimeoutException("block " + i + " of request " + id + " timed out");
				}
				// A packet from another request is dropped and does not use up an iteration.
				i--;
				continue;// 去取下一个包
			}
			deadline = System.currentTimeMillis() + timeout;
			int blockId = dis.readInt();// 块ID
			int count = dis.readInt();// 本次 接收总块数
			if (count != blockCount) {
				throw new IOException("invalid block count " + count);
			}
			// Block ids count down, so firstBlockId - blockId gives the slot: the first block is 0
			// and the last is blockCount - 1.
			int index = firstBlockId - blockId;
			if (index < 0 || index >= blockCount) {
				throw new IOException("invalid block id " + blockId);
			}
			int blockLen = readBlockLength(dis);// 本块数据长度
			byte[] dataTemp = new byte[blockLen];
			dis.read(dataTemp);
			// A repeated block replaces the earlier copy and keeps length correct. It still spends
			// an iteration, though, so another slot stays empty and the final check throws.
			if (recData[index] != null) {
				length -= recData[index].length;
			}
			recData[index] = dataTemp;
			length += dataTemp.length;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(length);
		for (int i = 0; i < blockCount; i++) {
			if (recData[i] == null) {
				throw new IOException("missing block " + i);
			}
			bos.write(recData[i]);
		}
		return bos.toByteArray();
	}

	/**
	 * Returns the largest block count any accepted payload can need: the ceiling of
	 * MAX_UDP_PACKAGE_SIZE * UDP_MULTIBLOCK_COUNT over the block size. The product is computed in
	 * long so it cannot overflow. The result also sizes the sockets' receive buffers.
	 */
	static int maxBlockCount() {
		final int BLOCK_LEN = (MixSocketConfig.MAX_UDP_PACKAGE_SIZE - 16);
		long total = (long) MixSocketConfig.MAX_UDP_PACKAGE_SIZE * MixSocketConfig.UDP_MULTIBLOCK_COUNT;
		return (int) ((total + BLOCK_LEN - 1) / BLOCK_LEN);
	}

	/**
	 * Keeps a block's declared length within 0..MAX_UDP_PACKAGE_SIZE - 16, so a corrupt header
	 * cannot request a huge or negative array.
	 */
	private static int readBlockLength(DataInputStream dis) throws IOException {
		int blockLen = dis.readInt();
		if (blockLen < 0 || blockLen > MixSocketConfig.MAX_UDP_PACKAGE_SIZE - 16) {
			throw new IOException("invalid block length " + blockLen);
		}
		return blockLen;
	}

}
