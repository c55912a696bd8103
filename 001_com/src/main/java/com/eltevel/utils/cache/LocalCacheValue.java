/*
 * Holds one cached value or a null marker, with the nanosecond lifetime and System.nanoTime start
 * that DaemonCache.put sets on it. isExpired compares the elapsed time against that lifetime on
 * every call.
 */
package com.eltevel.utils.cache;

public class LocalCacheValue<V> {
	private V value;
	private boolean isExpired = false;
	private long expiredTime = 0;
	private boolean isNullValue = false;
	private long expiredStartTime;

	public LocalCacheValue() {

	}

	public LocalCacheValue(V value) {
		this.value = value;
	}

	private boolean valueTimeOutCheck() {

		// Elapsed time must exceed the lifetime strictly: with 10 s, the entry is still valid
		// exactly 10,000,000,000 ns after its start.
		if ((System.nanoTime() - expiredStartTime) > expiredTime) {// 数据已经过期
			return true;
		}

		return false;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}

	/**
	 * Computed from the clock on each call, not read from the isExpired field.
	 */
	public boolean isExpired() {
		return valueTimeOutCheck();
	}

	public void setExpired(boolean isExpired) {
		this.isExpired = isExpired;
	}

	public long getExpiredTime() {
		return expiredTime;
	}

	public void setExpiredTime(long expiredTime) {
		this.expiredTime = expiredTime;
	}

	public boolean isNullValue() {
		return isNullValue;
	}

	public void setNullValue(boolean isNullValue) {
		this.isNullValue = isNullValue;
	}

	public long getExpiredStartTime() {
		return expiredStartTime;
	}

	public void setExpiredStartTime(long expiredOnTime) {
		this.expiredStartTime = expiredOnTime;
	}

}
