/*
 * Lets an enum be stored as an int, with a designated constant standing for an empty value.
 */
package com.eltevel.utils.db;

/**
 * 以int值存储的枚举
 */
public interface EnumIntType<T> {

	int toInt();

	/**
	 * 表示空值的枚举项
	 */
	T getNull();
}
