/*
 * Runtime-retained marker for classes or methods, carrying a timeout value that defaults to 1000.
 */
package com.eltevel.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE , ElementType.METHOD})
public @interface TimeMonitor {
	public int timeout()default 1000;
}
