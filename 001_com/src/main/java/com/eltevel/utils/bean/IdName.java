/*
 * Contract for objects that report a readable name through getName.
 */
package com.eltevel.utils.bean;

/**
 * 有id和名称的对象
 */
public interface IdName<T> {

	String getName();
}
