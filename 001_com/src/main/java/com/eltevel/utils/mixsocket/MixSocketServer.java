/*
 * Runs one request handler behind several UDP listeners and, unless built for UDP only, one TCP
 * listener. startUp creates the listeners and gives each one an inner adapter. The adapters
 * forward every request to the handler set through setServerHandler, which they read from the
 * outer field at call time. shutdown stops what startUp created, so it must come after startUp.
 */
package com.eltevel.utils.mixsocket;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MixSocketServer {

	private static Logger logger = Logger.getLogger(MixSocketServer.class);

	private ServerHandler handler;
	private ReturnDataTempStore store;
	private MixSocketPort mixPort;
	private boolean isOnlyUdp;
	private UpdServerHandler updServerHandler;
	private TcpServerHandler tcpServerHandler;
	private TcpSocketServer tcpSocketServer;
	private ArrayList<UdpSocketServer> updServers;

	public MixSocketServer(MixSocketPort mixPort) {

		this.mixPort = mixPort;
		this.isOnlyUdp = false;

	}

	public MixSocketServer(MixSocketPort mixPort, boolean isOnlyUdp) {
		this.mixPort = mixPort;
		this.isOnlyUdp = isOnlyUdp;

	}

	public void setServerHandler(ServerHandler h) {
		this.handler = h;
	}


	public void startUp(int max_produre_thread) throws SocketException {
		store = new ReturnDataTempStore(MixSocketConfig.MIX_TEMP_STORE_SIZE);
		updServerHandler = new UpdServerHandler();
		tcpServerHandler = new TcpServerHandler();
		updServers = new ArrayList<UdpSocketServer>();

		// UDP ports are consecutive: with udpPort 9000 and updPortCount 3, the listeners bind
		// 9000, 9001 and 9002.
		for (int i = 0; i < mixPort.updPortCount; i++) {
			UdpSocketServer server = new UdpSocketServer(mixPort.udpPort + i);
			server.startUp();
			server.setServerHandler(updServerHandler);
			this.updServers.add(server);
		}
		if (!this.isOnlyUdp) {
			tcpSocketServer = new TcpSocketServer(mixPort.tcpPort);
			// This must be set before start, because start sizes the TCP worker array from it.
			tcpSocketServer.setMaxThreadCount(max_produre_thread);
			tcpSocketServer.setServerHandler(tcpServerHandler);
			tcpSocketServer.start();
		}
	}

	public void shutdown() throws SocketException {
		// tcpSocketServer stays null when the server is built for UDP only.
		if (tcpSocketServer != null)
			tcpSocketServer.shutdown();
		for (UdpSocketServer server : this.updServers)
			server.shutdown();
	}

	class TcpServerHandler implements ServerHandler {

		public ServerHandlerResponse hander(Properties chead, byte[] data,
				int offsize, int length) {
			// The outer handler is looked up on each request, so replacing it after startUp takes
			// effect at once.
			return handler.hander(chead, data, offsize, length);

		}

	}

	class UpdServerHandler implements ServerHandler {

		public ServerHandlerResponse hander(Properties chead, byte[] data,
				int offsize, int length) {
			ServerHandlerResponse ret = handler.hander(chead, data, offsize,
					length);
			if (ret.data.length > MixSocketConfig.MAX_UDP_PACKAGE_SIZE - 4) {
				return ret;
			}
			return ret;
		}


	}
}
