/*
 * Runs MixSocketServer with a reversing handler and talks to it over TCP and UDP, through
 * MixSocketClient, TcpSocketClient, UdpSocketClient and hand-built packets. One shared server,
 * started once for the class with three UDP ports and four threads, serves most of the tests.
 * Tests that stop or misuse a server start their own through onePort and start, each on its own
 * UDP offset, so no two servers share a port. A hand-built TCP frame is a 4-byte big-endian length
 * followed by the bytes; a single-datagram UDP request is a request id, a length and the bytes.
 */
package com.eltevel.utils.mixsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The TCP and UDP request/reply server and its client on 127.0.0.1. */
public class MixSocketTest {

	private static MixSocketServer server;
	private static MixSocketPort port;

	/** Replies with the request reversed; "fail" makes the handler throw, "null" gives no reply. */
	static class Reverse implements ServerHandler {
		/**
		 * Only requests under 10 bytes are turned into text, so multi-megabyte payloads are never
		 * decoded; a "null" request returns a response whose data stays null.
		 */
		public ServerHandlerResponse hander(Properties chead, byte[] data, int offset, int length) {
			String text = length < 10 ? new String(data, offset, length) : "";
			if (text.equals("fail")) {
				throw new IllegalStateException("handler failed");
			}
			ServerHandlerResponse resp = new ServerHandlerResponse();
			if (!text.equals("null")) {
				resp.data = new byte[length];
				for (int i = 0; i < length; i++) {
					// Byte i of the reply is byte length-1-i of the request, counted from offset;
					// with offset 4 and length 3 over "abc", the reply reads c, b, a.
					resp.data[i] = data[offset + length - 1 - i];
				}
			}
			return resp;
		}
	}

	/**
	 * Binding port 0 lets the system pick a free port, which is closed again so that a server or
	 * client here can use the number.
	 */
	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	/** A free TCP port and one UDP port, udpOffset past the shared server's first. */
	static MixSocketPort onePort(int udpOffset) throws IOException {
		MixSocketPort other = new MixSocketPort();
		other.tcpPort = freePort();
		// The tests pass offsets 10, 20 and 30, so each extra server gets a UDP port apart from
		// the shared server's first port and from the other extra servers.
		other.udpPort = port.udpPort + udpOffset;
		other.updPortCount = 1;
		return other;
	}

	/** The server with the Reverse handler, once its ports are open. */
	static MixSocketServer start(MixSocketServer server, int threads) throws Exception {
		server.setServerHandler(new Reverse());
		server.startUp(threads);
		// Gives the server's threads time to open their ports before any client connects.
		Thread.sleep(300);
		return server;
	}

	@BeforeClass
	public static void start() throws Exception {
		port = new MixSocketPort();
		port.tcpPort = freePort();
		// A random base between 20000 and 39999, so a port still busy from an earlier run is
		// unlikely to be picked.
		port.udpPort = 20000 + new Random().nextInt(20000);
		port.updPortCount = 3;
		server = start(new MixSocketServer(port), 4);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.shutdown();
	}

	static byte[] data(int size) {
		byte[] b = new byte[size];
		// Seeded with the size, so the same size always gives the same bytes and a failure can be
		// repeated.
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
		// A throwing handler still yields a reply: "error " followed by the exception's class and
		// message.
		assertEquals("error java.lang.IllegalStateException: handler failed", new String(client.send("fail".getBytes(), true)));
		client.close();

		// two requests in one write: both are answered
		Socket raw = new Socket("127.0.0.1", port.tcpPort);
		// The timeout turns a missing reply into a failure instead of a hang.
		raw.setSoTimeout(2000);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(raw.getOutputStream()));
		// Both frames go out in one flush, so the server must split a single read into two
		// requests by their length prefixes.
		out.writeInt(2);
		out.write("ab".getBytes());
		out.writeInt(2);
		out.write("cd".getBytes());
		out.flush();
		DataInputStream in = new DataInputStream(raw.getInputStream());
		for (String expected : new String[] { "ba", "dc" }) {
			assertEquals(2, in.readInt());
			byte[] reply = new byte[2];
			in.readFully(reply);
			assertEquals(expected, new String(reply));
		}
		raw.close();

		// the connection is gone and cannot be made again: an error, each time
		TcpSocketClient lost = new TcpSocketClient("127.0.0.1", freePort());
		for (int i = 0; i < 2; i++) {
			try {
				lost.send("ab".getBytes());
				fail("no server");
			} catch (IOException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().startsWith("connection error!"));
			}
		}
	}

	@Test
	public void requestsOverUdp() throws Exception {
		MixSocketClient client = new MixSocketClient("127.0.0.1", port, true);
		for (int i = 0; i < 5; i++) {
			// false sends over UDP; the five rounds reuse the same client.
			assertEquals("olleh", new String(client.send("hello".getBytes(), false)));
		}
		byte[] fullDatagram = data(MixSocketConfig.MAX_UDP_PACKAGE_SIZE - 4);
		assertArrayEquals(reversed(fullDatagram), client.send(fullDatagram, false));
		byte[] blocks = data(400 * 1024); // 103 datagrams each way, past the default socket receive buffer
		assertArrayEquals(reversed(blocks), client.send(blocks, false));
		try {
			// One byte past MAX_UDP_PACKAGE_SIZE times UDP_MULTIBLOCK_COUNT is rejected with
			// MixSocketException.
			client.send(new byte[MixSocketConfig.MAX_UDP_PACKAGE_SIZE * MixSocketConfig.UDP_MULTIBLOCK_COUNT + 1], false);
			fail("past the size limit");
		} catch (MixSocketException expected) {
		}
		try {
			client.send("null".getBytes(), false);
			fail("no reply from the handler");
		} catch (MixSocketException e) {
			// A handler response without data reaches the client as INFO_SERVER_ERROR.
			assertEquals("INFO_SERVER_ERROR", e.getMessage());
		}
	}

	@Test
	public void aStrayDatagramDuringAMultiBlockReply() throws Exception {
		// Plays the server. It reads the request id from the first 4 bytes of the request and
		// builds the multi-block reply into a list instead of the network. It then sends the first
		// block, then a reply for id + 1, then the other blocks.
		final DatagramSocket fake = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		final byte[] big = data(3 * MixSocketConfig.MAX_UDP_PACKAGE_SIZE);
		Thread serve = new Thread() {
			public void run() {
				try {
					DatagramPacket req = new DatagramPacket(new byte[100], 100);
					fake.receive(req);
					int id = new DataInputStream(new ByteArrayInputStream(req.getData())).readInt();
					final List<DatagramPacket> blocks = new ArrayList<DatagramPacket>();
					// Overriding send keeps the blocks that sendMultiBock makes, so they can be
					// replayed in any order.
					DatagramSocket collect = new DatagramSocket() {
						public void send(DatagramPacket p) {
							blocks.add(p);
						}
					};
					UpdSocketUtil.sendMultiBock(id, big, collect, req.getAddress(), req.getPort());
					collect.close();
					fake.send(blocks.get(0));
					// a late reply to another request
					fake.send(MixSocketUtil.createPacket(MixSocketUtil.createIntResponseData(id + 1, 4), req.getAddress(), req.getPort()));
					for (DatagramPacket block : blocks.subList(1, blocks.size())) {
						fake.send(block);
					}
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		serve.start();
		// The client must skip the packet for id + 1 and still put the three-package reply
		// together.
		assertArrayEquals(big, new UdpSocketClient("127.0.0.1", fake.getLocalPort(), 2000).send("ab".getBytes()));
		serve.join();
		fake.close();
	}

	@Test(timeout = 30000)
	public void aHalfSentMultiBlockRequestEndsAfterTheSocketTimeout() throws Exception {
		MixSocketPort other = onePort(30);
		// With one server thread, the half-sent request must not stop the server from answering
		// pings while it waits for the missing blocks.
		MixSocketServer echo = start(new MixSocketServer(other, true), 1);
		// the first of three blocks only
		DatagramSocket half = new DatagramSocket();
		// Five seconds outlasts the pings below and still catches the server's late answer to the
		// half-sent request.
		half.setSoTimeout(5000);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(777);
		dos.writeInt(3 - 10000);
		dos.writeInt(3);
		dos.writeInt(4);
		dos.write("abcd".getBytes());
		half.send(new DatagramPacket(bos.toByteArray(), bos.size(), InetAddress.getByName("127.0.0.1"), other.udpPort));
		// pings from another client keep coming while the server waits for the missing blocks
		UdpSocketClient client = new UdpSocketClient("127.0.0.1", other.udpPort, 250);
		int answered = 0;
		for (int i = 0; i < 16; i++) {
			try {
				assertEquals(new StringBuilder("ping " + i).reverse().toString(), new String(client.send(("ping " + i).getBytes())));
				answered++;
			} catch (SocketTimeoutException lost) {
			}
			Thread.sleep(300);
		}
		// At least half of the 16 pings must be answered while the half-sent request is pending.
		assertTrue(answered + " answered", answered >= 8);
		DatagramPacket reply = new DatagramPacket(new byte[100], 100);
		half.receive(reply);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply.getData()));
		assertEquals(777, in.readInt());
		// After giving up on the missing blocks, the server answers id 777 with -2 as its second
		// int.
		assertEquals(-2, in.readInt());
		half.close();
		echo.shutdown();
	}

	@Test(timeout = 30000)
	public void aSocketRemadeAfterAnErrorKeepsItsTimeout() throws Exception {
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		UdpSocketClient client = new UdpSocketClient("127.0.0.1", silent.getLocalPort(), 500);
		// Closing the package-visible socket makes the next send fail with a RuntimeException.
		client.socket.close();
		try {
			client.send("ab".getBytes());
			fail("the socket is closed");
		} catch (RuntimeException expected) {
		}
		try {
			// The remade socket must still carry the 500 ms timeout; without it this receive would
			// block until the test's 30-second limit.
			client.send("ab".getBytes());
			fail("no reply");
		} catch (SocketTimeoutException expected) {
		}
		silent.close();
	}

	@Test
	public void idleWorkersPastTheLimitStopWithTheServer() throws Exception {
		// Worker threads that already exist, such as the shared server's, are left out of the
		// final check.
		Set<Thread> before = workers();
		MixSocketPort other = onePort(20);
		MixSocketServer busy = start(new MixSocketServer(other), 8);
		// five connections at once take five workers, all idle once the connections close
		List<MixSocketClient> clients = new ArrayList<MixSocketClient>();
		for (int i = 0; i < 5; i++) {
			// Each client stays open while the next one connects, so five workers serve the five
			// connections at once.
			clients.add(new MixSocketClient("127.0.0.1", other));
			assertEquals("ba", new String(clients.get(i).send("ab".getBytes(), true)));
		}
		for (MixSocketClient client : clients) {
			client.close();
		}
		Thread.sleep(300);
		MixSocketClient next = new MixSocketClient("127.0.0.1", other);
		assertEquals("ba", new String(next.send("ab".getBytes(), true)));
		next.close();
		busy.shutdown();
		Thread.sleep(300);
		// After shutdown, no worker started by this server may still be alive, idle ones included.
		for (Thread worker : workers()) {
			assertTrue(worker.getName() + " still runs", before.contains(worker));
		}
	}

	static Set<Thread> workers() {
		Set<Thread> workers = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only live threads of the Worker class count.
			if (thread instanceof TcpSocketServer.Worker && thread.isAlive()) {
				workers.add(thread);
			}
		}
		return workers;
	}

	@Test
	public void oneErrorReplyPerFailedRequest() throws Exception {
		DatagramSocket socket = new DatagramSocket();
		socket.setSoTimeout(1000);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// A plain request: id 77, length 4 and the payload "null", whose handler response has no
		// data.
		dos.writeInt(77);
		dos.writeInt(4);
		dos.write("null".getBytes());
		socket.send(new DatagramPacket(bos.toByteArray(), bos.size(), InetAddress.getByName("127.0.0.1"), port.udpPort));
		socket.receive(new DatagramPacket(new byte[100], 100));
		try {
			// The failed request must produce exactly one error reply, so a second receive has to
			// time out.
			socket.receive(new DatagramPacket(new byte[100], 100));
			fail("a second reply");
		} catch (SocketTimeoutException expected) {
		} finally {
			socket.close();
		}
	}

	@Test
	public void noAnswersAfterShutdown() throws Exception {
		MixSocketPort other = onePort(10);
		MixSocketServer second = start(new MixSocketServer(other), 2);
		MixSocketClient client = new MixSocketClient("127.0.0.1", other);
		assertEquals("ba", new String(client.send("ab".getBytes(), true)));
		assertEquals("dc", new String(client.send("cd".getBytes(), false)));
		second.shutdown();
		try {
			// The TCP connection opened before shutdown must now fail.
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
			// The UDP port stays silent, so the client times out rather than getting an error
			// reply.
			assertTrue(expected instanceof SocketTimeoutException);
		}
		// the ports are free for a new server
		MixSocketServer third = start(new MixSocketServer(other), 2);
		client = new MixSocketClient("127.0.0.1", other);
		assertEquals("ba", new String(client.send("ab".getBytes(), true)));
		assertEquals("dc", new String(client.send("cd".getBytes(), false)));
		third.shutdown();
	}
}
