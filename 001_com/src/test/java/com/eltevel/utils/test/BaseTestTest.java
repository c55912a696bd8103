package com.eltevel.utils.test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** BaseTest loads application-context.xml from the first classpath folder. */
public class BaseTestTest extends BaseTest {

	@Test
	public void beansComeFromTheContext() {
		// getBean looks the bean up by its id in that context.
		assertEquals("hello from the context", getBean("greeting"));
	}
}
