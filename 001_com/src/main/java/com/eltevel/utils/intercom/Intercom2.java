/*
 * Moves messages of type T between servers through bounded fair queues drained by looping threads,
 * with two extra failure queues for retries. addSendMsg feeds sender workers, which post each
 * message over the shared HTTP client. A failed post goes to the send-failure queue, whose workers
 * call send again, so the message circulates there until a post succeeds or that queue is full.
 * addReceiveMsg feeds receiver workers, which call the subclass's receive; a message whose
 * handling throws goes to the receive-failure queue, whose workers retry it with a 2 s pause after
 * each failure.
 */
package com.eltevel.utils.intercom;

import com.eltevel.utils.asynlog.AsynWriterService;
import com.eltevel.utils.client.HTTPLongClient;
import com.eltevel.utils.thread.MyThreadFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 系统内部各服务器之间以异步消息通信
 * 
 * 将消息放进队列中,由线程通过http发送,接收到的消息交给receive处理,失败的消息进入失败队列重试
 * 
 */
public abstract class Intercom2<T extends InnerMsg> {
    // ~ static fields/initializers
    // ==========================================================================
    private static final Logger		log					= Logger.getLogger(Intercom.class);
    /**
     * Defaults for the three-argument constructor: 2000 ms connect and 1000 ms socket timeouts, 2
     * senders, 2 receivers and 1 retry worker of each kind. The pool therefore holds 2 + 2 + 1 * 2
     * = 6 threads.
     */
    private static final int		DEFAULT_HTTP_CONNECTTIMEOUT	= 2000;
    private static final int		DEFAULT_HTTP_SOTIMEOUT		= 1000;
    private static final int		DEFAULT_THREAD_SIZE		= 2;
    private static final int		DEFAULT_FAIL_DEAL_THREAD_SIZE	= 1;

    // ~ instance fields
    // =====================================================================================
    // 内部通讯队列(支持公平访问)
    private ExecutorService		es				= null;
    private ArrayBlockingQueue<T>	sendMsgQueue			= null;
    private ArrayBlockingQueue<T>	receiveMsgQueue			= null;
    private ArrayBlockingQueue<T>	receiveMsgFailQueue		= null;
    private ArrayBlockingQueue<T>	sendMsgFailQueue		= null;
    // 内部通信使用的长连接client
    private HTTPLongClient		httpLongClient;
    // 接收地址
    private String			addr;
    // 对方应用的标志名称
    private String			appName;
    // 写日志
    private AsynWriterService<T>	asynWriterService		= null;

    // ~ constructors
    // ========================================================================================
    // 构造函数
    public Intercom2(int queueSize, String addr, String appName) {
	this(queueSize, DEFAULT_HTTP_CONNECTTIMEOUT, DEFAULT_HTTP_SOTIMEOUT, addr, appName, DEFAULT_THREAD_SIZE,
		DEFAULT_THREAD_SIZE, DEFAULT_FAIL_DEAL_THREAD_SIZE);
    }

    /**
     * 构造函数
     * 
     * @param queueSize
     *            消费队列长度
     * @param connectTimeout
     *            http发送超时时间
     * @param soTimeout
     *            socket间隔超时时间
     * @param addr
     *            目的地址
     * @param appName
     *            app名称
     * @param sendThreadNum
     *            发送请求线程数量
     * @param receiveThreadNum
     *            处理返回请求线程数量
     * @param failDealThreadSize
     *            处理失败的线程数据
     */
    public Intercom2(int queueSize, int connectTimeout, int soTimeout, String addr, String appName, int sendThreadNum, int receiveThreadNum, int failDealThreadSize) {
	this.addr = addr;
	this.appName = appName;
	// 消费队列
	sendMsgQueue = new ArrayBlockingQueue<T>(queueSize, true);
	// 接收队列
	receiveMsgQueue = new ArrayBlockingQueue<T>(queueSize, true);

	// The failure queues hold 10000 entries whatever queueSize is. They are fed only by send and
	// the worker catch blocks, and drained only by the retry workers.
	sendMsgFailQueue = new ArrayBlockingQueue<T>(10000, true);
	receiveMsgFailQueue = new ArrayBlockingQueue<T>(10000, true);

	// init http long connection client
	httpLongClient = HTTPLongClient.newInstance(connectTimeout, soTimeout);

	asynWriterService = new AsynWriterService<T>();

	// start consume thread
	if (sendThreadNum <= 0 || receiveThreadNum <= 0) {
	    throw new RuntimeException("sendThreadNum and receiveThreadNum must be more than 0.");
	}
	// Each unit of failDealThreadSize starts one retry worker per failure queue, hence the factor
	// 2. The pool size matches the worker count because every worker loops forever.
	es = Executors.newFixedThreadPool(sendThreadNum + receiveThreadNum + (failDealThreadSize * 2), new MyThreadFactory("InnerCommunication"));
	for (int i = 0; i < failDealThreadSize; i++) {
	    // 处理失败队列
	    es.submit(new DealFailSendMsgThread());
	    // 处理失败队列
	    es.submit(new DealFailReceiveMsgThread());
	}

	// 处理发送
	for (int i = 0; i < sendThreadNum; i++) {
	    // 处理发送队列
	    es.submit(new SendMsgThread());
	}
	// 处理返回
	for (int i = 0; i < receiveThreadNum; i++) {
	    // 处理接收队列
	    es.submit(new ReceiveMsgThread());
	}

    }

    /** @return false when the message is null or the send queue is full, and so not queued */
    public boolean addSendMsg(T msg) {
	boolean queued = false;
	if (null != msg) {
	    // The message is written before the offer, so a message rejected by a full queue is still
	    // written.
	    asynWriterService.write(msg);
	    queued = sendMsgQueue.offer(msg);
	    if (!queued) {
		log.error("sendMsgQueue is full, msg not queued. msg=" + msg.toJson());
	    }
	    if (log.isInfoEnabled()) {
		log.info("sendMsgQueue size=" + sendMsgQueue.size());
	    }
	}
	return queued;
    }

    public void addReceiveMsg(T msg) {
	if (null != msg) {
	    // The offer result is ignored: with a full receive queue the message is neither queued nor
	    // logged.
	    receiveMsgQueue.offer(msg);
	    if (log.isInfoEnabled()) {
		log.info("receiveMsgQueue size=" + receiveMsgQueue.size());
	    }
	}
    }

    public void addFailSendMsg(T msg) {
	if (null != msg) {
	    // The message is written again on each failed post. addFailReceiveMsg writes nothing.
	    asynWriterService.write(msg);
	    if (!sendMsgFailQueue.offer(msg)) {
		log.error("sendMsgFailQueue is full, msg dropped. msg=" + msg.toJson());
	    }
	    if (log.isInfoEnabled()) {
		log.info("addFailSendMsg size=" + sendMsgFailQueue.size());
	    }
	}
    }

    public void addFailReceiveMsg(T msg) {
	if (null != msg) {
	    receiveMsgFailQueue.offer(msg);
	    if (log.isInfoEnabled()) {
		log.info("addFailReceiveMsg size=" + receiveMsgFailQueue.size());
	    }
	}
    }

    public void send(T msg) {
	String json = msg.toJson();
	if (log.isDebugEnabled()) {
	    log.debug("InnerCommunication send  msg. msg=" + json);
	}
	Map<String, Object> map = new HashMap<String, Object>();
	// The request carries two parameters: "app" with the configured appName and "msg" with the
	// JSON.
	map.put("app", appName);
	map.put("msg", json);
	try {
	    httpLongClient.geturlcontent(addr, false, map, "utf8");
	} catch (Exception e) {
	    // Any exception sends the message to the failure queue rather than the main queue. The 2 s
	    // sleep runs on whichever thread called send, whether a sender or a retry worker.
	    addFailSendMsg(msg);
	    log.error("SendMsgThread error, msg=" + json, e);
	    try {
		Thread.sleep(2000L);
	    } catch (InterruptedException e1) {
		log.error(Thread.currentThread().getName() + " SendMsgThread is interrupted", e1);
	    }
	}
    }

    /**
     * 接受到内部消息的处理
     * 
     * @param msg
     */
    public abstract void receive(final T msg);

    /**
     * Each getter returns a snapshot of one queue's depth, which can change as soon as it is read.
     */
    public int getSendMsgQueueSize() {
	return sendMsgQueue.size();
    }

    public int getSendMsgFailQueueSize() {
	return sendMsgFailQueue.size();
    }

    public int getReceiveMsgQueueSize() {
	return receiveMsgQueue.size();
    }

    public int getReceiveFailMsgQueueSize() {
	return receiveMsgFailQueue.size();
    }

    class DealFailReceiveMsgThread implements Runnable {
	@Override
	public void run() {
	    while (true) {
		T msg = null;
		try {
		    msg = receiveMsgFailQueue.poll(1, TimeUnit.HOURS);
		} catch (InterruptedException e) {
		    log.error(Thread.currentThread().getName() + " DealFailReceiveMsgThread is interrupted", e);
		}
		if (null == msg) {
		    continue;
		}
		try {
		    // A message that keeps failing cycles between this worker and the receive-failure
		    // queue, getting about one attempt every 2 s.
		    receive(msg);
		} catch (Exception e) {
		    addFailReceiveMsg(msg);
		    log.error(" DealFailReceiveMsgThread error:receiveMsg=" + msg.toJson(), e);
		    try {
			Thread.sleep(2000L);
		    } catch (InterruptedException e1) {
			log.error(Thread.currentThread().getName() + " DealFailReceiveMsgThread is interrupted", e1);
		    }
		}
	    }
	}

    }

    class DealFailSendMsgThread implements Runnable {
	@Override
	public void run() {
	    while (true) {
		T msg = null;
		try {
		    // A timeout or a logged interrupt leaves msg null, and the loop polls again.
		    msg = sendMsgFailQueue.poll(1, TimeUnit.HOURS);
		} catch (InterruptedException e) {
		    log.error(Thread.currentThread().getName() + " DealFailSendMsgThread is interrupted", e);
		}
		if (null == msg) {
		    continue;
		}
		// A failure inside send puts the message straight back in sendMsgFailQueue, so this worker
		// retries it after the 2 s pause until a post succeeds.
		send(msg);
	    }
	}
    }

    class ReceiveMsgThread implements Runnable {
	@Override
	public void run() {
	    while (true) {
		T msg = null;
		try {
		    msg = receiveMsgQueue.poll(1, TimeUnit.HOURS);
		} catch (InterruptedException e) {
		    log.error(Thread.currentThread().getName() + " ReceiveMsgThread is interrupted", e);
		}
		if (null == msg) {
		    continue;
		}
		try {
		    receive(msg);
		} catch (Exception e) {
		    // This worker does not sleep after a failure, so the main receive queue keeps moving
		    // while failed messages wait in the failure queue.
		    addFailReceiveMsg(msg);
		    log.error(" deal receive msg error:receiveMsg=" + msg.toJson(), e);
		}
	    }
	}
    }

    class SendMsgThread implements Runnable {
	@Override
	public void run() {
	    while (true) {
		T msg = null;
		try {
		    msg = sendMsgQueue.poll(1, TimeUnit.HOURS);
		} catch (InterruptedException e) {
		    log.error(Thread.currentThread().getName() + " SendMsgThread is interrupted", e);
		}
		if (null == msg) {
		    continue;
		}
		send(msg);
	    }
	}
    }
}
