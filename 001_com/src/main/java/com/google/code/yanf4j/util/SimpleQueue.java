/*
 * An unbounded FIFO queue backed by a LinkedList, where offer, peek, poll and size synchronize on
 * the queue instance so producer and consumer threads can share it.
 */
package com.google.code.yanf4j.util;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 简单队列实现
 */
public class SimpleQueue<T> extends AbstractQueue<T> {
	protected final LinkedList<T> list = new LinkedList<T>();

	/**
	 * The capacity argument is ignored, so the queue never fills and offer always returns true.
	 */
	public SimpleQueue(final int capacity) {
	}

	public SimpleQueue() {
		this(100);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Queue#offer(java.lang.Object)
	 */
	@Override
	public synchronized boolean offer(final T e) {
		return this.list.add(e);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Queue#peek()
	 */
	@Override
	public synchronized T peek() {
		return this.list.peek();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Queue#poll()
	 */
	@Override
	public synchronized T poll() {
		return this.list.poll();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.AbstractCollection#iterator()
	 */
	@Override
	public Iterator<T> iterator() {
		// Unlike the other methods this is unsynchronized and returns the backing list's own
		// iterator, so concurrent offer or poll calls change what it walks over.
		return this.list.iterator();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.AbstractCollection#size()
	 */
	@Override
	public synchronized int size() {
		return this.list.size();
	}

}
