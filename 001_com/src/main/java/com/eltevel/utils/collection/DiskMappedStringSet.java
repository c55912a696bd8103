/*
 * Holds distinct strings: a HashSet filters duplicates in memory, and a DiskMappedStringList
 * stores them in fixed-size slots on disk in insertion order. The list's anonymous subclass turns
 * it into a ring once full, evicting the oldest slot and dropping that value from the set. The
 * constructor refills the set from what the list read from its file. Adds and clears change both
 * structures under this class's write lock, and removal is unsupported.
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

public class DiskMappedStringSet implements Set<String> {

	private DiskMappedStringList dataList = null;
	private HashSet<String> set = null;
	private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(true);
	private Lock readLock = rwLock.readLock();
	private Lock writeLock = rwLock.writeLock();

	public DiskMappedStringSet(int maxCount, int bytesPerString,
			String filePath) throws FileNotFoundException, IOException {
		this.dataList = new DiskMappedStringList(maxCount, bytesPerString,
				filePath) {
			// Counts overwrites since the last reset; fullTimes % capacity names the next slot to
			// replace, e.g. capacity 4 gives slots 0,1,2,3,0.
			private int fullTimes = 0;

			@Override
			boolean rejectWhenFull(String obj) {
				// Restarts at 0 after int overflow so the modulo never gives a negative index.
				if (fullTimes < 0) {
					fullTimes = 0;
				}
				// Lets a subclass discard the new string when full; the add still reports success.
				if (reject(obj)) {
					return true;
				}
				int index = this.fullTimes % capacity();
				String old = this.get(index);
				// Removes the evicted string from the set before overwriting its slot so both stay
				// in step.
				removeFromSet(old);
				put(index, obj);
				set.add(obj);
				this.fullTimes++;
				return true;
			}

			public void reset() {
				super.reset();
				this.fullTimes = 0;
			}
		};
		// Created after dataList, before the loop below copies the loaded strings into it.
		this.set = new HashSet<String>(maxCount);

		if (dataList.size() > 0) {
			for (int i = 0; i < dataList.size(); i++) {
				set.add(dataList.get(i));
			}
		}
	}

	/**
	 * Default false means a full set always overwrites its oldest entry.
	 */
	protected boolean reject(String obj) {
		return false;
	}

	public void reset() {
		clear();
	}

	private void removeFromSet(String obj) {
		try {
			writeLock.lock();
			set.remove(obj);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Copies then clears under one hold of the write lock, so nothing added meanwhile is lost.
	 */
	public Set<String> copyAndReset() {
		Set<String> sets = new HashSet<String>();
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
	public boolean add(String object) {
		// Duplicates return false before the list is touched.
		if (contains(object)) {
			return false;
		}
		try {
			writeLock.lock();
			if (dataList.add(object)) {
				return this.set.add(object);
			}
		} finally {
			writeLock.unlock();
		}
		return false;
	}

	@Override
	public boolean addAll(Collection<? extends String> c) {
		for (String v : c) {
			this.add(v);
		}
		return true;
	}

	@Override
	public void clear() {
		try {
			writeLock.lock();
			this.set.clear();
			dataList.reset();
		} finally {
			writeLock.unlock();
		}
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
	public Iterator<String> iterator() {
		try {
			readLock.lock();
			return set.iterator();
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException("doesn't support remove");
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("doesn't support remove");
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("doesn't support remove");
	}

	@Override
	public int size() {
		return this.set.size();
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
	 * Prints the entry count, a colon, then the set's contents.
	 */
	public String toString() {
		return set.size() + ":" + set.toString();
	}
}
