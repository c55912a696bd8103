/*
 * Carries one page of a cache-centre query result.
 */
package com.eltevel.refreshcenter;

import java.util.HashSet;
import java.util.Set;

/**
 * 缓存中心的查询结果: 清除过的key, 与下一页的开始时间(0 表示没有下一页)
 */
public class QueryUpdateResult {

	private Set<Object> keys = new HashSet<Object>();

	private long time;

	public Set<Object> getKeys() {
		return keys;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Package-private so only refreshcenter code sets the time; keys are added through the live
	 * set returned by getKeys.
	 */
	void setTime(long time) {
		this.time = time;
	}
}
