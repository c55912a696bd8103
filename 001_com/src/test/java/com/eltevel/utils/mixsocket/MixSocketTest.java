package com.eltevel.utils.mixsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Properties;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The TCP and UDP request/reply server and its client on 127.0.0.1. */
public class MixSocketTest {

	private static MixSocketServer server;
	private static MixSocketPort port;

	/** Replies with the request reversed; "fail" makes the handler throw, "null" gives no reply. */
	static class Reverse implements ServerHandler {
		public ServerHandlerResponse hander(Properties chead, byte[] data, int offset, int length) {
			String text = length < 10 ? new String(data, offset, length) : "";
			if (text.equals("fail")) {
				throw new IllegalStateException("handler failed");
			}
			ServerHandlerResponse resp = new ServerHandlerResponse();
			if (!text.equals("null")) {
				resp.data = new byte[length];
				for (int i = 0; i < length; i++) {
					resp.data[i] = data[offset + length - 1 - i];
				}
			}
			return resp;
		}
	}

	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	@BeforeClass
	public static void start() throws Exception {
		port = new MixSocketPort();
		port.tcpPort = freePort();
		port.udpPort = 20000 + new Random().nextInt(20000);
		port.updPortCount = 3;
		server = new MixSocketServer(port);
		server.setServerHandler(new Reverse());
		server.startUp(4);
		Thread.sleep(300);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.shutdown();
	}

	static byte[] data(int size) {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	static byte[] reversed(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	@Test
	public void requestsOverTcp() throws Exception {
		MixSocketClient client = new MixSocketClient("127.0.0.1", port);
		assertEquals("cba", new String(client.send("abc".getBytes(), true)));
		byte[] big = data(3 * 1024 * 1024);
		assertArrayEquals(reversed(big), client.send(big, true));
		assertEquals("zyx", new String(client.send("xyz".getBytes(), true)));
		assertEquals("error java.lang.IllegalStateException: handler failed", new String(client.send("fail".getBytes(), true)));
		client.close();
	}

	@Test
	public void requestsOverUdp() throws Exception {
		MixSocketClient client = new MixSocketClient("127.0.0.1", port, true);
		for (int i = 0; i < 5; i++) {
			assertEquals("olleh", new String(client.send("hello".getBytes(), false)));
		}
		byte[] fullDatagram = data(MixSocketConfig.MAX_UDP_PACKAGE_SIZE - 4);
		assertArrayEquals(reversed(fullDatagram), client.send(fullDatagram, false));
		byte[] blocks = data(400 * 1024); // 103 datagrams each way, past the default socket receive buffer
		assertArrayEquals(reversed(blocks), client.send(blocks, false));
		try {
			client.send(new byte[MixSocketConfig.MAX_UDP_PACKAGE_SIZE * MixSocketConfig.UDP_MULTIBLOCK_COUNT + 1], false);
			fail("past the size limit");
		} catch (MixSocketException expected) {
		}
		try {
			client.send("null".getBytes(), false);
			fail("no reply from the handler");
		} catch (MixSocketException e) {
			assertEquals("INFO_SERVER_ERROR", e.getMessage());
		}
	}

	@Test
	public void oneErrorReplyPerFailedRequest() throws Exception {
		DatagramSocket socket = new DatagramSocket();
		socket.setSoTimeout(1000);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(77);
		dos.writeInt(4);
		dos.write("null".getBytes());
		socket.send(new DatagramPacket(bos.toByteArray(), bos.size(), InetAddress.getByName("127.0.0.1"), port.udpPort));
		socket.receive(new DatagramPacket(new byte[100], 100));
		try {
			socket.receive(new DatagramPacket(new byte[100], 100));
			fail("a second reply");
		} catch (SocketTimeoutException expected) {
		} finally {
			socket.close();
		}
	}

	@Test
	public void noAnswersAfterShutdown() throws Exception {
		MixSocketPort other = new MixSocketPort();
		other.tcpPort = freePort();
		other.udpPort = port.udpPort + 10;
		other.updPortCount = 1;
		MixSocketServer second = new MixSocketServer(other);
		second.setServerHandler(new Reverse());
		second.startUp(2);
		Thread.sleep(300);
		MixSocketClient client = new MixSocketClient("127.0.0.1", other);
		assertEquals("ba", new String(client.send("ab".getBytes(), true)));
		assertEquals("dc", new String(client.send("cd".getBytes(), false)));
		second.shutdown();
		try {
			client.send("ab".getBytes(), true);
			fail("the TCP connection still answers");
		} catch (IOException expected) {
		}
		try {
			new MixSocketClient("127.0.0.1", other);
			fail("the TCP port still accepts");
		} catch (ConnectException expected) {
		}
		try {
			new UdpSocketClient("127.0.0.1", other.udpPort, 1000).send("cd".getBytes());
			fail("the UDP port still answers");
		} catch (IOException expected) {
			assertTrue(expected instanceof SocketTimeoutException);
		}
		// the ports are free for a new server
		MixSocketServer third = new MixSocketServer(other);
		third.setServerHandler(new Reverse());
		third.startUp(2);
		Thread.sleep(300);
		client = new MixSocketClient("127.0.0.1", other);
		assertEquals("ba", new String(client.send("ab".getBytes(), true)));
		assertEquals("dc", new String(client.send("cd".getBytes(), false)));
		third.shutdown();
	}
}
