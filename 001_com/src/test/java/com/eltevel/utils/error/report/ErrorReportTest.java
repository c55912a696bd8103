/*
 * Checks the dated error report file and the aspects that write to it, inside a Spring context
 * that is opened once for the whole class. Reports are made directly through ToodouErrorTool,
 * through a slow @TimeMonitor bean, and through slow or failing iBatis statements. Each check
 * finds its line by a marker with lineWith and then matches the "||"-separated fields. Later tests
 * expect reports in the errorReport file under user.home, so any test that moves the report file
 * must move it back.
 */
package com.eltevel.utils.error.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.ibatis.SqlMapClientTemplate;

import com.eltevel.annotation.TimeMonitor;

/** The error and time-out report file, and the aspects that write to it in a Spring AOP context. */
public class ErrorReportTest {

	/**
	 * Shared by all tests; created in context() before any of them and closed in close() after the
	 * last.
	 */
	private static ClassPathXmlApplicationContext ctx;

	public static class Slow {
		/**
		 * With a 50 ms limit, work(120) goes over and is reported, while work(1) stays under.
		 */
		@TimeMonitor(timeout = 50)
		public int work(int ms) throws InterruptedException {
			Thread.sleep(ms);
			return ms;
		}
	}

	/** For the H2 alias sleepms. */
	public static int sleepMs(int ms) throws InterruptedException {
		// Runs inside H2 when SQL calls SLEEPMS(ms), so a statement takes at least ms
		// milliseconds.
		Thread.sleep(ms);
		return 0;
	}

	@BeforeClass
	public static void context() {
		ctx = new ClassPathXmlApplicationContext("aop-context.xml");
		// Registers the alias on the context's own data source, so statements in the SQL maps can
		// call SLEEPMS; IF NOT EXISTS keeps a second registration from failing.
		new JdbcTemplate(ctx.getBean("dataSource", javax.sql.DataSource.class))
				.execute("CREATE ALIAS IF NOT EXISTS SLEEPMS FOR '" + ErrorReportTest.class.getName() + ".sleepMs'");
	}

	@AfterClass
	public static void close() {
		ctx.close();
	}

	public static File reportFile(String base) {
		// Today's report file is base + ".yyyy-MM-dd.log", with the date taken from the clock when
		// it is called.
		return new File(base + "." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
	}

	/** The report lines that contain the marker. */
	public static String lineWith(File file, String marker) throws IOException {
		// Returns the first line that contains the marker; if none does, fail throws, so the null
		// return is never reached.
		List<String> lines = Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8);
		for (String line : lines) {
			if (line.contains(marker)) {
				return line;
			}
		}
		fail("no line with " + marker + " in " + file);
		return null;
	}

	@Test
	public void reportsGoToTheFileUnderUserHome() throws Exception {
		String base = System.getProperty("user.home") + "/logs/errorReport";
		ToodouErrorTool.reportError("cache", "10.0.0.1:11211", new IOException("连接失败"), "get", "key1");
		String line = lineWith(reportFile(base), "||cache||");
		// Fields after the timestamp: one unchecked field, level "error", type, host, -1 as the
		// time, the arguments joined by commas, then the exception's toString.
		assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|\\|.*\\|\\|error\\|\\|cache\\|\\|10.0.0.1:11211\\|\\|-1\\|\\|get,key1\\|\\|java.io.IOException: 连接失败"));

		ToodouErrorTool.reportExecuteTimeOut("slowjob", "db1", 1500, "m1");
		// A time-out is logged at warn, its time (1500) takes the place of -1, and NULL fills the
		// exception field.
		assertTrue(lineWith(reportFile(base), "||slowjob||").endsWith("||warn||slowjob||db1||1500||m1||NULL"));

		String other = new File(System.getProperty("user.home"), "logs/other").getPath();
		ToodouErrorTool.changeReportFile(other);
		try {
			// With no arguments the argument field is empty, which gives "||||", and a null
			// exception is written as NULL.
			ToodouErrorTool.reportError("moved", "a", null);
			assertTrue(lineWith(reportFile(other), "||moved||").endsWith("||error||moved||a||-1||||NULL"));
		} finally {
			// Restores the base file even when the assertion fails, so later tests still look in
			// the right place.
			ToodouErrorTool.changeReportFile(base);
		}
		// a file that cannot be opened: the reports stay in the current one
		ToodouErrorTool.changeReportFile(new File(reportFile(base), "sub").getPath());
		// nanoTime makes the marker unique, so a line left by an earlier run cannot satisfy the
		// check.
		String kept = "kept" + System.nanoTime();
		ToodouErrorTool.reportError(kept, "a", null);
		lineWith(reportFile(base), "||" + kept + "||");
	}

	@Test
	public void slowAnnotatedMethodWritesExeTimeout() throws Exception {
		// The bean comes from the context so the call passes through the Spring AOP proxy; an
		// instance made with new would not be watched.
		Slow slow = ctx.getBean("slow", Slow.class);
		assertEquals(120, slow.work(120));
		assertEquals(1, slow.work(1));
		String line = lineWith(reportFile(System.getProperty("user.home") + "/logs/errorReport"), "||exetimeout||" + Slow.class.getName());
		// The report gives the method name, the argument count and then the argument value 120.
		assertTrue(line, line.endsWith("||method:work,argsize:1:120||NULL"));
	}

	@Test
	public void slowAndFailingStatementsAreReported() throws Exception {
		File file = reportFile(System.getProperty("user.home") + "/logs/errorReport");
		SqlMapClientTemplate template = ctx.getBean("sqlMapClientTemplate", SqlMapClientTemplate.class);
		// The SQL limit is static and shared, so it is lowered to 100 ms only for this 150 ms
		// statement and set back to 500 in finally.
		AspectJSqlErrorHandler.setSqlExeTimeOut(100);
		try {
			assertEquals(1, template.queryForObject("t.sleep", 150));
		} finally {
			AspectJSqlErrorHandler.setSqlExeTimeOut(500);
		}
		String line = lineWith(file, "||sqltimeout||jdbc:h2:mem:sqltest");
		assertTrue(line, line.contains("||method:<queryForObject>t.sleep,argsize:2||NULL"));
		try {
			// The statement fails with a RuntimeException; its report uses type "sql", the full
			// JDBC URL, -1 and "method,statement", followed by the H2 error.
			template.queryForObject("t.broken");
			fail("the table does not exist");
		} catch (RuntimeException expected) {
		}
		line = lineWith(file, "||sql||jdbc:h2:mem:sqltest;DB_CLOSE_DELAY=-1||-1||queryForObject,t.broken||");
		assertTrue(line, line.contains("NO_SUCH_TABLE"));
	}
}
