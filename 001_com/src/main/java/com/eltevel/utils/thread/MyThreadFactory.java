/*
 * A Spring CustomizableThreadFactory whose thread names start with the given prefix.
 */
package com.eltevel.utils.thread;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * 以前缀命名线程的线程工厂
 */
public class MyThreadFactory extends CustomizableThreadFactory {

	private static final long serialVersionUID = 1L;

	public MyThreadFactory(String namePrefix) {
		super(namePrefix);
	}
}
