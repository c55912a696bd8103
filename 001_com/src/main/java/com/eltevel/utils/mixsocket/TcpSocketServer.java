/*
 * Accepts TCP connections on a selector thread and hands each one to a pool of worker threads,
 * which serve it request by request until it fails or closes. Every request and reply is framed as
 * a four-byte big-endian length followed by that many bytes, and each payload goes to the
 * ServerHandler with the client IP in its Properties. Accepted channels wait in the shared reqs
 * list, which is guarded by synchronizing on it. addToQueue wakes an idle worker or starts a new
 * one, then trims idle workers above MaxIdleThreadCount.
 */
package com.eltevel.utils.mixsocket;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class TcpSocketServer {

	private static Logger logger = Logger.getLogger(TcpSocketServer.class);
	/**
	 * Ten minutes: an idle worker sleeps this long before it checks the queue again, unless
	 * addToQueue interrupts it sooner.
	 */
	static final int WORK_THREAD_SLEEP_TIME = 10 * 60 * 1000;

	private List reqs = new LinkedList();
	Thread mainThread;
	private Selector selector;
	private ServerSocketChannel channel;
	private int port;
	private String host;
	private int InitThreadCount = 2; // NEED:初始线程数
	private int MaxIdleThreadCount = 2; // NEED:最大空闲线程数
	private int MaxThreadCount = 16; // NEED:最大线程数
	private Worker works[];
	/**
	 * Set of allowed client IP strings; when it is null, every client is accepted.
	 */
	private Set trustFulServer;
	int IdleTime = 60; // 最大空闲时间
	boolean isrunning;
	private ServerHandler handler;

	public TcpSocketServer(String host, int port) {
		super();
		this.port = port;
		this.host = host;
	}

	public TcpSocketServer(int port) {
		super();
		this.port = port;
		this.host = null;
	}

	public void setTrustFulServer(Set set) {
		this.trustFulServer = set;
	}

	public int getInitThreadCount() {
		return InitThreadCount;
	}

	public void setInitThreadCount(int initThreadCount) {
		InitThreadCount = initThreadCount;
	}

	public int getMaxIdleThreadCount() {
		return MaxIdleThreadCount;
	}

	public void setMaxIdleThreadCount(int maxIdleThreadCount) {
		MaxIdleThreadCount = maxIdleThreadCount;
	}

	public int getMaxThreadCount() {
		return MaxThreadCount;
	}

	public void setMaxThreadCount(int maxThreadCount) {
		MaxThreadCount = maxThreadCount;
	}

	public int getIdleTime() {
		return IdleTime;
	}

	/**
	 * IPs are compared as the textual host address, so the set must hold strings in that same
	 * form.
	 */
	void addToQueue(SocketChannel channel) throws IOException {
		String ip = channel.socket().getInetAddress().getHostAddress();
		if (this.trustFulServer != null) {
			if (!this.trustFulServer.contains(ip)) {
				logger.info(ip + " is not trustFul server , and reject.");
				channel.close();
				return;
			}
		}

		synchronized (reqs) {
			reqs.add(channel);
		}
		// The loop leaves i equal to works.length only when it found no idle worker to interrupt.
		int i = 0;
		for (i = 0; i < works.length; ++i) {
			if (works[i] != null && works[i].isIdle()) {
				works[i].interrupt();
				break;
			}
		}
		if (i == works.length) {
			logger.info("need more work thread");
			// 没有空闲的工作线程了，或者需要一个新的工作线程
			for (int j = 0; j < works.length; ++j) {
				// If every slot already holds a busy worker, nothing is started, and the channel
				// waits in reqs until a worker finishes its current connection.
				if (works[j] == null) {
					works[j] = new Worker("wk-" + j);
					works[j].start();
					break;
				}
			}
		}
		// 重新计算空闲线程数
		int idlecount = 0;
		// Idle workers are counted in slot order, and each one beyond MaxIdleThreadCount is
		// stopped and its slot freed: with the default of 2 and four idle workers, the third and
		// fourth are stopped.
		for (int j = 0; j < works.length; ++j) {
			if (works[j] != null && works[j].isIdle()) {
				idlecount++;
				if (idlecount > MaxIdleThreadCount) {
					works[j].setToStop();
					works[j] = null;
				}
			}
		}
	}

	public void setIdleTime(int idleTime) {
		IdleTime = idleTime;
	}

	public void setServerHandler(ServerHandler h) {
		this.handler = h;
	}

	class Worker extends Thread {
		boolean work_runing;

		Worker(String name) {
			super(name);
		}

		void setToStop() {
			work_runing = false;
			interrupt();
		}

		volatile boolean isIdle = false;

		/**
		 * A worker takes the oldest queued channel and serves it to the end. With nothing queued,
		 * it marks itself idle and sleeps, and an interrupt from addToQueue or setToStop ends the
		 * sleep early.
		 */
		public void run() {
			work_runing = true;
			// isrunning is the server-wide switch, and work_runing is the per-worker switch that
			// setToStop sets to false.
			while (isrunning && work_runing) {
				SocketChannel req = null;
				synchronized (reqs) {
					if (reqs.size() > 0) {
						req = (SocketChannel) reqs.get(0);
						reqs.remove(0);
					}
				}
				if (req != null) {
					processRequests(req);
				} else {
					try {
						isIdle = true;
						this.sleep(WORK_THREAD_SLEEP_TIME);
						isIdle = false;
					} catch (InterruptedException e) {
						isIdle = false;

					}
				}
			}
		};

		public boolean isIdle() {
			return isIdle;
		}

		public void setIdle(boolean isIdle) {
			this.isIdle = isIdle;
		}

	}

	public void start() throws SocketException {
		isrunning = true;
		// InitThreadCount must not exceed MaxThreadCount, because the first workers are stored in
		// this array.
		works = new Worker[MaxThreadCount];
		for (int i = 0; i < InitThreadCount; ++i) {
			logger.info("i:" + i);
			Worker w = new Worker("wk-" + i);
			w.start();
			works[i] = w;
		}
		try {
			selector = Selector.open();
			channel = ServerSocketChannel.open();

			// The channel must be in non-blocking mode before it can be registered with the
			// selector.
			channel.configureBlocking(false);
			if (host == null) {
				logger.info("server start bind " + port);
				channel.socket().bind(new InetSocketAddress(port));
			} else {
				logger.info("server start bind " + host + ":" + port);
				channel.socket().bind(new InetSocketAddress(host, port));

			}
			channel.register(selector, SelectionKey.OP_ACCEPT);
		} catch (IOException e) {
			SocketException ex = new SocketException(e.toString());
			ex.setStackTrace(e.getStackTrace());
			throw ex;
		}

		mainThread = new Thread() {
			@Override
			public void run() {
				try {
					while (isrunning) {
						if (selector.select() == 0)
							continue;
						Iterator selectKeys = selector.selectedKeys().iterator();
						while (selectKeys.hasNext()) {
							SelectionKey key = (SelectionKey) selectKeys.next();
							if (key.isAcceptable()) {
								ServerSocketChannel server = (ServerSocketChannel) key.channel();
								try {
									SocketChannel channel = server.accept();
									addToQueue(channel);
								} catch (IOException e) {
									logger.error("accept", e);
								}
							}
						}
						// The selector does not remove keys from the selected set, so the set is
						// cleared after each pass; otherwise the same accept would be handled
						// twice.
						selector.selectedKeys().clear();
					}
				} catch (IOException e) {
					// 宕机
					logger.error("", e);
				}
			}
		};
		mainThread.start();

	}

	private void processRequests(SocketChannel channel) {

		try {
			// Accepted channels start in blocking mode, which the socket streams need.
			BufferedInputStream bin = new BufferedInputStream(channel.socket().getInputStream());
			// This worker serves the connection's requests one after another, and the channel is
			// closed once processRequest returns false.
			while (processRequest(channel, bin)) {
			}

		} catch (IOException e) {
			logger.error("", e);
		} finally {
			try {
				channel.close();
			} catch (IOException e) {
				logger.error("SocketChannel.close", e);

			}
		}
	}

	private boolean processRequest(SocketChannel channel, BufferedInputStream bin) {

		byte[] buffer = null;
		int status = 0;
		try {
			if (channel.isConnected() == false)
				throw new IOException("connection discard");
			DataInputStream dinData = new DataInputStream(bin);
			int total_len = dinData.readInt();
			if (total_len > MixSocketConfig.MAX_TCP_PACKAGE_SIZE)
				throw new IOException("package is to max");
			if (total_len < 0)
				throw new IOException("package length is invalid");

			buffer = new byte[total_len];
			// status marks that the header was valid, so only failures while reading the body are
			// logged; a bad length or a failed header read closes the connection silently.
			status = 1;
			for (int offset = 0; offset < buffer.length;) {
				int len = dinData.read(buffer, offset, buffer.length - offset);
				if (len < 0)
					throw new IOException("connection closed before package end");
				offset += len;
			}
		} catch (EOFException e) {
			// connection closed by client
			return false;
		} catch (IOException e) {
			if (status == 1)
				logger.error("processRequest read", e);
			return false;
		}

		ServerHandlerResponse ret = null;
		try {

			String info = channel.socket().getInetAddress().getHostAddress();

			Properties chead = new Properties();
			chead.put("ClientIp", info);
			ret = this.handler.hander(chead, buffer, 0, buffer.length);
			if (ret.data == null) {
				throw new Exception("response.data is null");
			}
		} catch (Throwable e) {
			// Any handler failure, including null data, is sent to the client as a framed text
			// reply beginning with "error", and the connection is then closed.
			logger.error("processRequest deal", e);
			try {
				OutputStream out = channel.socket().getOutputStream();
				byte[] errData = ("error " + e.toString()).getBytes();
				DataOutputStream doutData = new DataOutputStream(out);
				doutData.writeInt(errData.length);
				out.write(errData);
			} catch (IOException ex) {
				logger.error("processRequest send", ex);
			}

			return false;

		}
		try {
			OutputStream out = channel.socket().getOutputStream();
			// An oversized reply is replaced by a short error text, but the connection stays open.
			if (ret.data.length > MixSocketConfig.MAX_TCP_PACKAGE_SIZE) {
				logger.warn("bak msg is too big (" + ret.data.length + ")");
				ret.data = ("error bak msg is too big").getBytes();
			}
			DataOutputStream doutData = new DataOutputStream(out);
			doutData.writeInt(ret.data.length);
			out.write(ret.data);
			return true;
		} catch (IOException e) {
			logger.error("processRequest send", e);
			return false;
		}
	}

	public void shutdown() throws SocketException {
		// Interrupting the main thread makes a blocked select return, so the loop can see that
		// isrunning is false.
		isrunning = false;
		mainThread.interrupt();
		for (int i = 0; i < works.length; ++i) {
			if (works[i] != null)
				works[i].setToStop();
		}
		try {
			channel.close();
			selector.close();
		} catch (IOException e) {
			logger.error("", e);
		}
	}
}
