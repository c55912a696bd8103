/*
 * Holds a single process-wide LogAct and forwards its static error, info and warn calls to it. One
 * of the init methods must run before any logging call, because until then __logAct is null and
 * every call fails with a NullPointerException. Only info adds extra detail: it prefixes the
 * caller's file and line.
 */
package com.eltevel.utils.lang;

import org.apache.log4j.Logger;

/*
 * 在java程序初始化的时候调用
 * LogUtil.init(logger);
 * 或者
 * LogUtil.initToConsole();为打印到控制台
 */
public class LogUtil {

	/**
	 * Shared by all callers, and replaced by each later init call.
	 */
	private static LogAct __logAct;

	public static void init(LogAct logAct) {
		__logAct = logAct;

	}

	public static void init(Logger logger) {
		// Adapts a log4j Logger to LogAct, so each call goes straight to the matching logger
		// method.
		__logAct = new LogAct() {

			public void error(String msg, Throwable e) {
				logger.error(msg, e);
			}

			public void info(String msg) {
				logger.info(msg);
			}

			public void warn(String msg, Throwable e) {
				logger.warn(msg, e);
			}
		};

	}

	public static void initToConsole() {
		Log4jConfig.LogAlltoConsole();
		__logAct = new ToConSoleAct();
	}

	public static void error(String msg, Throwable e) {
		__logAct.error(msg, e);

	}

	public static void info(String msg) {
		// A new exception is created only to read the current call stack.
		Exception e = new Exception();
		StackTraceElement[] stes = e.getStackTrace();

		if (stes.length >= 3) {
			StackTraceElement ste = stes[1];
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			sb.append(ste.getFileName()).append(":");
			sb.append(ste.getLineNumber()).append(")").append(msg);
			__logAct.info(sb.toString());
		} else {
			__logAct.info(msg);
		}
	}

	public static void warn(String msg, Throwable e) {
		__logAct.warn(msg, e);

	}

	/**
	 * Backs initToConsole and sends every call to a logger named after this class.
	 */
	private static class ToConSoleAct implements LogAct {

		private static Logger logger = Logger.getLogger(ToConSoleAct.class);

		public void error(String msg, Throwable e) {
			logger.error(msg, e);
		}

		public void info(String msg) {
			logger.info(msg);
		}

		public void warn(String msg, Throwable e) {
			logger.warn(msg, e);

		}

	}
}
