/*
 * Sends byte payloads to one host, either over a TCP connection opened at construction or over a
 * UDP port chosen at random for each call. Ports come from MixSocketPort.
 */
package com.eltevel.utils.mixsocket;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Random;

public class MixSocketClient {
	MixSocketPort mixPort;
	String host;
	TcpSocketClient tcpClient;

	public MixSocketClient(String host, MixSocketPort mixPort)
			throws ConnectException {
		this.host = host;
		this.mixPort = mixPort;
		tcpClient = new TcpSocketClient(host, mixPort.tcpPort);
		tcpClient.connect();

	}

	public MixSocketClient(String host, MixSocketPort mixPort,
			boolean isSkipConnect) throws ConnectException {
		this.host = host;
		this.mixPort = mixPort;
		// With isSkipConnect true tcpClient stays null, so only UDP sends work and close does
		// nothing.
		if (!isSkipConnect) {
			tcpClient = new TcpSocketClient(host, mixPort.tcpPort);
			tcpClient.connect();
		}
	}

	public byte[] send(byte[] data, boolean isBak) throws IOException,
			MixSocketException {
		if (isBak) {
			return tcpClient.send(data);
		} else {
			Random r = new Random();
			// The index lies in [0, updPortCount), so udpPort 5000 with count 4 picks 5000 to
			// 5003; a count of 0 or less makes nextInt throw IllegalArgumentException.
			int index = r.nextInt(mixPort.updPortCount);
			UdpSocketClient udpClient = new UdpSocketClient(host, mixPort.udpPort + index, 10000);
			return udpClient.send(data);
		}
	}

	public void close() throws ConnectException {
		if (tcpClient != null)
			tcpClient.disconnect();
	}
}
