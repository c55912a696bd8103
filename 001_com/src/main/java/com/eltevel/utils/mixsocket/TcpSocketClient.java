/*
 * Sends length-prefixed requests over one blocking TCP connection and reads a reply framed the
 * same way: a four-byte big-endian length, then that many bytes. If the channel is missing or not
 * connected, send reconnects first, retrying about once a second until the timeout runs out.
 */
package com.eltevel.utils.mixsocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

public class TcpSocketClient {

	private static Logger logger = Logger.getLogger(TcpSocketClient.class);
	String host;
	int port;
	int reconnect_timeout; // 单位秒
	SocketChannel channel;

	public void setReConnectionTimeOut(int reconnect_timeout) {
		this.reconnect_timeout = reconnect_timeout;
	}

	public TcpSocketClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Reports only whether a channel object exists, not whether it is still connected; send checks
	 * isConnected itself.
	 */
	public boolean isConnect() {

		return (channel != null);
	}

	public void connect() throws ConnectException {
		try {
			channel = SocketChannel.open();
			SocketAddress socketAddress = new InetSocketAddress(host, port);
			channel.connect(socketAddress);
		} catch (IOException e) {
			ConnectException ex = new ConnectException(e.toString());
			ex.setStackTrace(e.getStackTrace());
			channel = null;
			throw ex;
		}
	}

	public void disconnect() throws ConnectException {
		try {
			channel.close();
		} catch (IOException e) {
			ConnectException ex = new ConnectException(e.toString());
			ex.setStackTrace(e.getStackTrace());
			throw ex;
		}
	}

	public byte[] send(byte[] data) throws IOException {
		int i = 0;
		// With reconnect_timeout 30, the loop tries at i = 0 through 30, which is 31 attempts one
		// second apart, and throws at i = 31; with the default of 0 it makes a single attempt.
		while (channel == null || channel.isConnected() == false) {
			if (i > reconnect_timeout) {
				throw new IOException("connection error! retry(" + i + "s)");
			}
			if (i % 10 == 0) {
				logger.info("connect lost and retry ---- " + i);
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A stale channel is closed before a fresh one replaces it.
			if (channel != null) {
				disconnect();
			}
			try {
				connect();
			} catch (ConnectException e) {
				logger.info("reconnect failed ---- " + e.getMessage());
			}
			i++;
		}
		OutputStream out = this.channel.socket().getOutputStream();
		DataOutputStream doutData = new DataOutputStream(out);
		doutData.writeInt(data.length);
		out.write(data);

		InputStream in = this.channel.socket().getInputStream();
		DataInputStream dinData = new DataInputStream(in);
		int total_len = dinData.readInt();
		if (total_len > MixSocketConfig.MAX_TCP_PACKAGE_SIZE)
			throw new IOException("package is to max");
		if (total_len < 0)
			throw new IOException("package length is invalid");
		byte[] buffer = new byte[total_len];
		// read may return fewer bytes than asked for, so the loop repeats until the buffer is full
		// or the stream ends.
		for (int offset = 0; offset < buffer.length;) {
			int len = dinData.read(buffer, offset, buffer.length - offset);
			if (len < 0)
				throw new IOException("connection closed before package end");
			offset += len;
		}

		return buffer;
	}

}
