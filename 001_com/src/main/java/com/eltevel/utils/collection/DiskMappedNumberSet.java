/*
 * Holds distinct numbers: a HashSet filters duplicates in memory, and a DiskMappedNumberList
 * stores them in insertion order on disk. The list's anonymous subclass makes it a ring once full,
 * overwriting the oldest slot. The constructor refills the set from whatever the list loaded from
 * its file. Mutations update both structures under this class's own write lock, keeping them in
 * step.
 */
package com.eltevel.utils.collection;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DiskMappedNumberSet<T extends Number> implements Set<T> {

	private DiskMappedNumberList<T> dataList = null;
	private HashSet<T> set = null;
	private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(true);
	private Lock readLock = rwLock.readLock();
	private Lock writeLock = rwLock.writeLock();

	public DiskMappedNumberSet(int maxCount, Class<T> clazz, String path)
			throws FileNotFoundException, IOException {
		set = new HashSet<T>(maxCount);
		dataList = new DiskMappedNumberList<T>(maxCount, clazz, path) {
			// Counts overwrites since the last reset; modulo capacity it picks the slot to
			// replace, e.g. capacity 3 gives slots 0,1,2,0 for counts 0..3.
			private int fullTimes = 0;

			@Override
			boolean rejectWhenFull(T obj) {
				// After int overflow the counter wraps negative and % would yield a negative
				// index, so it restarts at 0.
				if (fullTimes < 0) {
					fullTimes = 0;
				}
				// A subclass can drop the new value when full; the add still reports success to
				// the list.
				if (reject(obj)) {
					return true;
				}
				int index = this.fullTimes % capacity();
				T old = this.get(index);
				// The evicted value leaves the hash set before its slot is overwritten, so set and
				// list agree.
				removeFromSet(old);
				put(index, obj);
				set.add(obj);
				this.fullTimes++;
				return true;
			}

			@Override
			public void reset() {
				super.reset();
				this.fullTimes = 0;
			}
		};
		if (dataList.size() > 0) {
			for (int i = 0; i < dataList.size(); i++) {
				set.add(dataList.get(i));
			}
		}
	}

	/**
	 * Default never rejects, so a full set overwrites its oldest entry.
	 */
	protected boolean reject(T obj) {
		return false;
	}

	public void reset() {
		clear();
	}

	private void removeFromSet(T obj) {
		try {
			writeLock.lock();
			set.remove(obj);
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public boolean add(T object) {
		// Duplicates return false without touching the list.
		if (contains(object)) {
			return false;
		}
		try {
			writeLock.lock();
			if (dataList.add(object)) {
				return set.add(object);
			}
		} finally {
			writeLock.unlock();
		}
		return false;
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		for (T v : c) {
			this.add(v);
		}
		return true;
	}

	@Override
	public void clear() {
		try {
			writeLock.lock();
			set.clear();
			dataList.reset();
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Snapshots and clears under one hold of the write lock, so no add can land between the copy
	 * and the clear.
	 */
	public Set<T> copyAndReset() {
		Set<T> sets = new HashSet<T>();
		try {
			writeLock.lock();
			sets.addAll(set);
			set.clear();
			dataList.reset();
		} finally {
			writeLock.unlock();
		}
		return sets;
	}

	@Override
	public boolean contains(Object o) {
		try {
			readLock.lock();
			return set.contains(o);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		boolean rs = true;
		for (Object o : c) {
			rs = rs && this.contains(o);
		}
		return rs;
	}

	@Override
	public boolean isEmpty() {
		try {
			readLock.lock();
			return set.isEmpty();
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public Iterator<T> iterator() {
		try {
			readLock.lock();
			return set.iterator();
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public boolean remove(Object o) {
		try {
			writeLock.lock();
			// An absent value counts as removed.
			if (!this.contains(o)) {
				return true;
			}
			return dataList.remove(o) && set.remove(o);
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean rs = true;
		for (Object o : c) {
			rs = this.remove(o) && rs;
		}
		return rs;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("doesn't support retainAll");
	}

	@Override
	public int size() {
		return set.size();
	}

	@Override
	public Object[] toArray() {
		try {
			readLock.lock();
			return set.toArray();
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public <T> T[] toArray(T[] a) {
		try {
			readLock.lock();
			return set.toArray(a);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Shows list order, not hash order.
	 */
	public String toString() {
		return dataList.toString();
	}
}
