/*
 * A small logging contract that LogUtil forwards its static calls to.
 */
package com.eltevel.utils.lang;

public interface LogAct {
	public void info(String msg);

	public void error(String msg, Throwable e);

	public void warn(String msg, Throwable e);

}
