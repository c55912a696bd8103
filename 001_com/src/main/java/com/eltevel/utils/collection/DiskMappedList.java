/*
 * Keeps a fixed-capacity list of fixed-size records both in an in-memory ArrayList and in a
 * memory-mapped file, so the contents can be reloaded when the same file is opened again. The file
 * holds a 4-byte element count followed by maxCount slots of oSize bytes each. init maps the file
 * and rebuilds the ArrayList from the stored count. Writes serialize through the subclass hook and
 * put bytes at the buffer's current position, which setCount leaves just past the last used slot.
 * Reads come only from the ArrayList, a fair read/write lock guards both copies, and when the list
 * is full add hands the element to rejectWhenFull.
 */
package com.eltevel.utils.collection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

abstract class DiskMappedList<T> implements List<T> {
	private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(true);
	private Lock readLock = rwLock.readLock();
	private Lock writeLock = rwLock.writeLock();
	private ArrayList<T> array;
	private ByteBuffer buffer;
	private int maxCount;
	private int count;
	/**
	 * Bytes per element; every file slot is exactly this long and serialize must return this many
	 * bytes.
	 */
	private int oSize;
	private RandomAccessFile raf;
	/**
	 * Set true once the file is mapped; add, put and reset return without writing while it is
	 * false.
	 */
	private volatile boolean canWrite;

	public DiskMappedList(int maxCount, int oSize, String filePath)
			throws FileNotFoundException, IOException {
		this.oSize = oSize;
		this.init(maxCount, filePath);
	}

	public DiskMappedList(int maxCount, Class<T> clazz, String filePath)
			throws FileNotFoundException, IOException {
		// oSize must be known before init because it sizes the mapping.
		this.oSize = getBytesPerObjByClass(clazz);
		this.init(maxCount, filePath);
	}

	private void init(int maxCount, String filePath)
			throws FileNotFoundException, IOException {
		this.array = new ArrayList<T>(maxCount);
		this.maxCount = maxCount;
		File file = new File(filePath);
		// Creates missing parent directories so the "rw" open below can create the file.
		if (!file.exists()) {
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
		}
		// Mapping READ_WRITE past the file's end grows the file; e.g. maxCount 100 and oSize 8 map
		// 8*100+4 = 804 bytes.
		this.raf = new RandomAccessFile(filePath, "rw");
		/**
		 * 映射文件大小, 多映射4字节: 用来存储本地变量缓存对象的数量
		 */
		this.buffer = this.raf.getChannel()
				.map(FileChannel.MapMode.READ_WRITE, 0, oSize * maxCount + 4);
		this.canWrite = true;
		/**
		 * 从缓冲中读出前4个字节: 已存储的元素个数
		 */
		this.count = buffer.getInt();
		// Clamps the stored count so the loop below reads no slot beyond the mapping.
		if (this.count > this.maxCount) {
			this.count = this.maxCount;
		}
		if (this.count > 0) {
			// Reads run sequentially after the header int, so slot i comes from offset 4 +
			// i*oSize; afterwards the position sits where the next add appends. A failed read ends
			// loading early.
			for (int i = 0; i < this.count; i++) {
				byte[] temp = new byte[oSize];
				try {
					buffer.get(temp);
				} catch (Exception e) {
					break;
				}
				array.add(unserializ(temp));
			}
		}
	}

	/**
	 * 获取泛型T类型对象所占字节数
	 */
	abstract int getBytesPerObjByClass(Class<T> clazz);

	public void close() throws IOException {
		this.raf.close();
	}

	public int size() {
		return this.count;
	}

	public int capacity() {
		return this.maxCount;
	}

	/**
	 * Only the header count is zeroed; old slot bytes stay but are ignored, and the next add
	 * writes at offset 4.
	 */
	public void reset() {
		if (!canWrite) {
			return;
		}
		try {
			writeLock.lock();
			setCount(0);
			array.clear();
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Must return exactly oSize bytes; add and put throw otherwise. unserializ is the inverse used
	 * by init.
	 */
	abstract byte[] serialize(T object);

	abstract T unserializ(byte[] bytes);

	/**
	 * 
	 * 当put或add进来一个数据时，但是存储数据list已经存满了，此时该如何操作 <br>
	 * true  表示把最早的数据替换了 <br>
	 * false 表示什么都不做
	 */
	abstract boolean rejectWhenFull(T obj);

	/**
	 * Appends at the current buffer position; e.g. oSize 8 and count 2 write bytes 20..27, then
	 * count becomes 3 and the position moves to 28. When full, returns rejectWhenFull's answer
	 * without writing.
	 */
	@Override
	public boolean add(T object) {
		if (!canWrite) {
			return false;
		}
		try {
			writeLock.lock();
			if (object == null) {
				throw new NullPointerException();
			}
			if (count == maxCount) {
				return this.rejectWhenFull(object);
			}
			byte[] bytes = serialize(object);
			if (bytes.length != oSize)
				throw new UnsupportedOperationException(
						"elements' byte[] size not fit");
			buffer.put(bytes);
			array.add(object);
			incrCount();
			return true;
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Overwrites slot index at index*oSize+4 on disk and in the ArrayList, then moves the position
	 * back to the end of the data so the next add still appends; index must be below count.
	 */
	public boolean put(int index, T object) {
		if (!canWrite) {
			return false;
		}
		if (index >= count || index >= maxCount) {
			throw new IndexOutOfBoundsException();
		}

		try {
			writeLock.lock();
			if (object == null) {
				throw new NullPointerException();
			}
			byte[] bytes = serialize(object);
			if (bytes.length != oSize)
				throw new UnsupportedOperationException(
						"elements' byte[] size not fit");
			buffer.position(index * oSize + 4);
			buffer.put(bytes);
			array.remove(index);
			array.add(index, object);
			if (count < maxCount)
				buffer.position(count * oSize + 4);
			return true;
		} finally {
			writeLock.unlock();
		}
	}

	public T get(int index) {
		try {
			readLock.lock();
			return array.get(index);
		} finally {
			readLock.unlock();
		}
	}

	public boolean remove(Object o) {
		try {
			writeLock.lock();
			int i = array.indexOf(o);
			if (i < 0) {
				return false;
			}
			return remove(i) != null;
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Swaps two elements through two put calls, rewriting both slots on disk; callers already hold
	 * the write lock, which is reentrant.
	 */
	private void exchange(int index1, int index2) {
		T obj = array.get(index1);
		this.put(index1, array.get(index2));
		this.put(index2, obj);
	}

	private void incrCount() {
		count++;
		setCount(count);
	}

	/**
	 * The IntBuffer view starts at the current position, so position(0) first makes index 0 the
	 * file header. When full the position is left where it is.
	 */
	private void setCount(int count) {
		buffer.position(0);
		buffer.asIntBuffer().put(0, count);
		if (count < maxCount)
			buffer.position(count * oSize + 4);
		this.count = count;
	}

	public String toString() {
		return this.array.toString();
	}

	/**
	 * Appends, then moves the new last element down by adjacent swaps: [a,b,c] add(1,x) gives
	 * [a,b,c,x], [a,b,x,c], then [a,x,b,c].
	 */
	public void add(int index, T element) {
		if (add(element)) {
			for (int i = array.size() - 1; i > index; i--) {
				exchange(i, i - 1);
			}
		}
	}

	public boolean addAll(Collection<? extends T> c) {
		// All-or-nothing: if c does not fit in the free slots, nothing is added and false is
		// returned.
		if (maxCount - array.size() >= c.size()) {
			for (T v : c) {
				this.add(v);
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean addAll(int index, Collection<? extends T> c) {
		throw new UnsupportedOperationException();
	}

	public void clear() {
		this.reset();
	}

	public boolean contains(Object o) {
		try {
			readLock.lock();
			return array.contains(o);
		} finally {
			readLock.unlock();
		}
	}

	public boolean containsAll(Collection<?> c) {
		try {
			readLock.lock();
			return array.containsAll(c);
		} finally {
			readLock.unlock();
		}
	}

	public int indexOf(Object o) {
		try {
			readLock.lock();
			return array.indexOf(o);
		} finally {
			readLock.unlock();
		}
	}

	public boolean isEmpty() {
		try {
			readLock.lock();
			return array.isEmpty();
		} finally {
			readLock.unlock();
		}
	}

	public Iterator<T> iterator() {
		try {
			readLock.lock();
			return array.iterator();
		} finally {
			readLock.unlock();
		}
	}

	public int lastIndexOf(Object o) {
		try {
			readLock.lock();
			return array.lastIndexOf(o);
		} finally {
			readLock.unlock();
		}
	}

	public ListIterator<T> listIterator() {
		try {
			readLock.lock();
			return array.listIterator();
		} finally {
			readLock.unlock();
		}
	}

	public ListIterator<T> listIterator(int index) {
		try {
			readLock.lock();
			return array.listIterator(index);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Shifts later elements left one slot by adjacent swaps so the removed one ends in the last
	 * slot, then drops it and stores the smaller count: [a,b,c] remove(0) gives [b,a,c], [b,c,a],
	 * then [b,c].
	 */
	public T remove(int index) {
		try {
			writeLock.lock();
			T obj = array.get(index);
			for (int i = index; i < array.size() - 1; i++) {
				exchange(i, i + 1);
			}
			array.remove(array.size() - 1);
			this.count--;
			setCount(count);
			return obj;
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Tries every element and returns true only if each one was found and removed.
	 */
	public boolean removeAll(Collection<?> c) {
		boolean rs = true;
		for (Object o : c) {
			rs = this.remove(o) && rs;
		}
		return rs;
	}

	public boolean retainAll(Collection<?> c) {
		return false;
	}

	/**
	 * Returns the new element, not the replaced one, or null when writing is disabled.
	 */
	public T set(int index, T element) {
		if (this.put(index, element))
			return element;
		return null;
	}

	public List<T> subList(int fromIndex, int toIndex) {
		try {
			readLock.lock();
			return this.array.subList(fromIndex, toIndex);
		} finally {
			readLock.unlock();
		}
	}

	public Object[] toArray() {
		try {
			readLock.lock();
			return array.toArray();
		} finally {
			readLock.unlock();
		}
	}

	public <T2> T2[] toArray(T2[] target) {
		try {
			readLock.lock();
			return array.toArray(target);
		} finally {
			readLock.unlock();
		}
	}
}
