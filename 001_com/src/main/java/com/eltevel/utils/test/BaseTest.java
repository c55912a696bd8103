/*
 * Test base class that loads a Spring context from application-context.xml at the classpath root
 * whenever an instance is built, then looks up beans by name.
 */
package com.eltevel.utils.test;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class BaseTest {
	protected final Logger log = Logger.getLogger(getClass());

	protected ApplicationContext ctx = new FileSystemXmlApplicationContext( "file:" + BaseTest.class.getResource("/").getFile() + "application-context.xml");
	
	protected Object getBean(String beanName) {
		return ctx.getBean(beanName);
	}
}
