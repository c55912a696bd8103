/*
 * A region code and name bean, ordered by its code.
 */
package com.eltevel.utils.lang;

/**
 * 地区: 编码与名称, 按编码排序
 */
public class Location implements Comparable<Location> {

	private String code;

	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int compareTo(Location o) {
		// String ordering of codes, so "10" sorts before "9"; both codes must be non-null or this
		// throws NullPointerException.
		return code.compareTo(o.code);
	}
}
