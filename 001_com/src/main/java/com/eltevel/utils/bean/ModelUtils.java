/*
 * Wraps commons-beanutils property access and reflective construction so that most failures
 * surface as unchecked IllegalArgumentException.
 */
package com.eltevel.utils.bean;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * bean属性的反射读写
 */
public class ModelUtils {

	/**
	 * NoSuchMethodException is still declared and passed through, so callers can tell a missing
	 * property apart from access or getter failures, which are wrapped.
	 */
	public static Object getProperty(Object bean, String name) throws NoSuchMethodException {
		try {
			return PropertyUtils.getProperty(bean, name);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Unlike getProperty, every exception is wrapped here, including a missing property.
	 */
	public static void setProperty(Object bean, String name, Object value) {
		try {
			PropertyUtils.setProperty(bean, name, value);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> T newInstance(Class<T> clazz) {
		try {
			return clazz.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
