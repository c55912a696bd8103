/*
 * Decouples callers from log output: write only enqueues on an unbounded queue, and one background
 * thread takes messages in arrival order and logs them at info level.
 */
package com.eltevel.utils.asynlog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * 异步写日志: 调用方只入队, 由后台线程写入日志
 */
public class AsynWriterService<T> {

	private static final Logger logger = Logger.getLogger(AsynWriterService.class);

	private final BlockingQueue<T> queue = new LinkedBlockingQueue<T>();

	public AsynWriterService() {
		Thread writer = new Thread("AsynWriterService") {
			public void run() {
				while (true) {
					try {
						logger.info(queue.take());
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		// As a daemon, the writer never keeps the JVM alive, so messages still queued at exit may
		// be lost.
		writer.setDaemon(true);
		writer.start();
	}

	public void write(T msg) {
		queue.offer(msg);
	}
}
