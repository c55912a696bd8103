/*
 * Checks the log4j helpers: Log4jConfig building file, daily rolling and console appenders in
 * code, loading properties and XML files with ${...} values filled from a Properties object, and
 * initLog4j filling ${logpath}. It also checks that Log4jErrorAppender passes on only ERROR and
 * FATAL, and that LogUtil hands its calls to the LogAct given to init. Each test writes its log
 * files in a temporary folder and reads them back as UTF-8. The log4j configuration is reset after
 * every test, so appenders set up by one test never catch another test's events.
 */
package com.eltevel.utils.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Log4jConfigTest {

	/**
	 * A fresh folder for each test, removed afterwards, so a log file never carries lines from an
	 * earlier run.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void reset() {
		// Drops every appender and level the test set up; without it the loggers configured here
		// would keep writing to files in a folder that has been removed.
		LogManager.resetConfiguration();
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private File write(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void appendersBuiltInCode() throws IOException {
		File plain = new File(tmp.getRoot(), "plain.log");
		File daily = new File(tmp.getRoot(), "daily.log");
		Log4jConfig cfg = new Log4jConfig();
		// The assertions below expect BLANK_PATTERN to write just the message and a line break.
		cfg.addFileConfig("t.plain", Log4jConfig.LEVEL_INFO, plain.getPath(), Log4jConfig.BLANK_PATTERN);
		// At WARN the info call on t.daily is dropped, so daily.log holds only the warn line.
		cfg.addDailyRollingFileConfig("t.daily", Log4jConfig.LEVEL_WARN, daily.getPath(), Log4jConfig.BLANK_PATTERN);
		cfg.addConsoleAppenderConfig("", Log4jConfig.LEVEL_FATAL, Log4jConfig.COMMON_PATTERN);
		cfg.doConfig();
		Logger.getLogger("t.plain").info("to plain");
		Logger.getLogger("t.daily").info("below warn");
		Logger.getLogger("t.daily").warn("to daily");
		assertEquals("to plain\n", read(plain));
		assertEquals("to daily\n", read(daily));
	}

	@Test
	public void configFilesWithParameters() throws IOException {
		Properties params = new Properties();
		params.setProperty("dir", tmp.getRoot().getPath());
		File props = write("log4j.properties", "log4j.logger.t.p=INFO,A\nlog4j.appender.A=org.apache.log4j.FileAppender\n"
				+ "log4j.appender.A.File=${dir}/p.log\nlog4j.appender.A.layout=org.apache.log4j.PatternLayout\n"
				+ "log4j.appender.A.layout.ConversionPattern=%m%n\n");
		Log4jConfig.doConfig(props.getPath(), params);
		Logger.getLogger("t.p").info("props");
		assertEquals("props\n", read(new File(tmp.getRoot(), "p.log")));

		File xml = write("log4j.xml", "<?xml version=\"1.0\"?>\n<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
				+ "<appender name=\"X\" class=\"org.apache.log4j.FileAppender\"><param name=\"File\" value=\"${dir}/x.log\"/>"
				+ "<layout class=\"org.apache.log4j.PatternLayout\"><param name=\"ConversionPattern\" value=\"%m%n\"/></layout></appender>"
				+ "<logger name=\"t.x\"><level value=\"INFO\"/><appender-ref ref=\"X\"/></logger></log4j:configuration>");
		Log4jConfig.doXmlConfig(xml.getPath(), params);
		Logger.getLogger("t.x").info("xml");
		assertEquals("xml\n", read(new File(tmp.getRoot(), "x.log")));

		File init = write("init.properties", "log4j.logger.t.i=INFO,I\nlog4j.appender.I=org.apache.log4j.FileAppender\n"
				+ "log4j.appender.I.File=${logpath}/i.log\nlog4j.appender.I.layout=org.apache.log4j.PatternLayout\n"
				+ "log4j.appender.I.layout.ConversionPattern=%m%n\n");
		// The '$' in the folder name checks that the path is put in for ${logpath} as plain text.
		File logpath = tmp.newFolder("logs$1");
		Log4jConfig.initLog4j(init.getPath(), logpath.getPath());
		Logger.getLogger("t.i").info("init");
		assertEquals("init\n", read(new File(logpath, "i.log")));
	}

	@Test
	public void errorAppenderKeepsErrorsOnly() throws IOException {
		File err = new File(tmp.getRoot(), "err.log");
		Properties p = new Properties();
		p.setProperty("log4j.logger.t.e", "INFO,E");
		// The logger lets INFO through, so leaving out INFO and WARN is the appender's own doing.
		p.setProperty("log4j.appender.E", Log4jErrorAppender.class.getName());
		p.setProperty("log4j.appender.E.File", err.getPath());
		p.setProperty("log4j.appender.E.layout", "org.apache.log4j.PatternLayout");
		p.setProperty("log4j.appender.E.layout.ConversionPattern", "%p %m%n");
		org.apache.log4j.PropertyConfigurator.configure(p);
		Logger log = Logger.getLogger("t.e");
		log.info("info");
		log.warn("warn");
		log.error("error");
		log.fatal("fatal");
		assertEquals("ERROR error\nFATAL fatal\n", read(err));
	}

	@Test
	public void logUtilHandsOnToItsAct() {
		final List<String> got = new ArrayList<String>();
		LogUtil.init(new LogAct() {
			public void info(String msg) {
				got.add("info " + msg);
			}

			public void error(String msg, Throwable e) {
				got.add("error " + msg + " " + e.getMessage());
			}

			public void warn(String msg, Throwable e) {
				got.add("warn " + msg);
			}
		});
		LogUtil.info("hello");
		LogUtil.error("bad", new IllegalStateException("why"));
		// A null throwable is handed on as it is; this act never reads it.
		LogUtil.warn("careful", null);
		// LogUtil.info puts the caller's file name and line in brackets before the message, so
		// only the form is matched, not the line number.
		assertTrue(got.get(0), got.get(0).matches("info \\(Log4jConfigTest.java:\\d+\\)hello"));
		assertEquals("error bad why", got.get(1));
		assertEquals("warn careful", got.get(2));
	}
}
