package com.google.code.yanf4j.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 连接到等待的消费者线程（如果有）的阻塞队列扩充 用于解决不同线程间需要提供数据但是又不能缓冲的情形
 * 
 * @param <E> 元素类型
 */
public interface TransferQueue<E> extends BlockingQueue<E> {
	/**
	 * 只能语义上原子地将元素转移到等待的消费者
	 * 
	 * @param e 元素
	 * @return 如果有等待的消费者，返回true，否则false
	 */
	public boolean tryTransfer(E e);

	/**
	 * 转移给一个线程，这个方法在成功转移前会一直阻塞
	 * 
	 * @param e 元素
	 */
	public void transfer(E e) throws InterruptedException;

	/**
	 * 尝试转移
	 * 
	 * @param e 元素
	 * @param timeout 超时时间
	 * @param unit 时间单位
	 * @return 如果超时，返回false，否则true
	 * @throws InterruptedException
	 */
	public boolean tryTransfer(E e, long timeout, TimeUnit unit) throws InterruptedException;

	/**
	 * 判断是否有消费者等待
	 * 
	 * @return 有消费者等待返回true
	 */
	public boolean hasWaitingConsumer();

	/**
	 * 等待消费者线程数量
	 * 
	 * @return 等待消费者线程数量
	 */
	public int getWaitingConsumerCount();

}
