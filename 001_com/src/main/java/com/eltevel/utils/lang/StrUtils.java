/*
 * Renders a throwable's full stack trace as a string for logging.
 */
package com.eltevel.utils.lang;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 字符串工具
 */
public class StrUtils {

	/**
	 * 异常的堆栈信息, 用于写日志
	 */
	public static String ex2Str(Throwable e) {
		return ExceptionUtils.getFullStackTrace(e);
	}
}
