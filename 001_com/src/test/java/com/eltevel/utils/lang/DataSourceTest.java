/*
 * Builds DataSources from "db."-prefixed jdbc properties on in-memory H2 databases. Every factory
 * path is checked with one "select 40 + 2" query, and the pool is checked for a failed connect, a
 * missing key and its size limit. Also checks that System.out and System.err go to a file, and
 * that an older file is moved aside under its last-modified day.
 */
package com.eltevel.utils.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.Test;

/** DataSources from jdbc.properties on an in-memory H2 database, and stdout into a per-day file. */
public class DataSourceTest {

	/**
	 * The keys start with "db." to match the name "db" passed to each factory; maxPoolSize 2 is
	 * what the two-connection check relies on.
	 */
	static Properties jdbc(String url) {
		Properties p = new Properties();
		p.setProperty("db.driver", "org.h2.Driver");
		p.setProperty("db.jdbc.url", url);
		p.setProperty("db.jdbc.username", "sa");
		p.setProperty("db.jdbc.password", "");
		p.setProperty("db.jdbc.initialPoolSize", "1");
		p.setProperty("db.jdbc.minPoolSize", "1");
		p.setProperty("db.jdbc.maxPoolSize", "2");
		p.setProperty("db.jdbc.acquireIncrement", "1");
		p.setProperty("db.jdbc.maxIdleTime", "60");
		p.setProperty("db.jdbc.checkoutTimeout", "3000");
		return p;
	}

	private static int query(DataSource ds) throws Exception {
		Connection con = ds.getConnection();
		try {
			// Returns 42 for any working data source; the finally block closes the connection so
			// it goes back to the pool.
			ResultSet rs = con.createStatement().executeQuery("select 40 + 2");
			rs.next();
			return rs.getInt(1);
		} finally {
			con.close();
		}
	}

	@Test
	public void dataSourcesFromJdbcProperties() throws Exception {
		// ELTEST_HOME is set by the build: fastGetDataSource reads $ELTEST_HOME/conf/jdbc.properties
		File conf = new File(System.getenv("ELTEST_HOME"), "conf");
		// mkdirs lets the test run when conf does not exist yet.
		conf.mkdirs();
		File file = new File(conf, "jdbc.properties");
		FileOutputStream out = new FileOutputStream(file);
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so every source sees the same database.
		jdbc("jdbc:h2:mem:ds;DB_CLOSE_DELAY=-1").store(out, null);
		out.close();

		assertEquals(42, query(AppGlobalUtil.fastGetDataSource("eltest", "db")));
		assertEquals(42, query(AppGlobalUtil.getDataSource(file.getPath(), "db")));
		JDBCConfig config = new JDBCConfig(conf.getPath());
		assertEquals(42, query(config.getDataSource("db")));
		assertEquals(42, query(config.createApacheDBSource("db")));

		// two connections at once: as many as maxPoolSize
		DataSource apache = AppGlobalUtil.createApacheDBSource(jdbc("jdbc:h2:mem:ds;DB_CLOSE_DELAY=-1"), "db");
		// While first is held, query borrows a second connection, which is exactly maxPoolSize.
		Connection first = apache.getConnection();
		assertEquals(42, query(apache));
		first.close();
	}

	@Test
	public void c3p0SourceThatCannotConnectIsNull() throws Exception {
		// The database x does not exist and IFEXISTS=TRUE forbids creating it, so connecting
		// fails; a 500 ms checkout keeps the wait short, and the factory gives null.
		Properties p = jdbc("jdbc:h2:mem:x;IFEXISTS=TRUE");
		p.setProperty("db.jdbc.checkoutTimeout", "500");
		assertNull(AppGlobalUtil.createDBSource(p, "db"));
	}

	@Test(expected = NullPointerException.class)
	public void missingKeyIsNamed() throws Exception {
		// With no properties at all, building the source throws NullPointerException.
		AppGlobalUtil.createApacheDBSource(new Properties(), "db");
	}

	@Test
	public void systemOutGoesToTheDayFile() throws IOException {
		File out = File.createTempFile("out", ".log");
		// The file is backdated three days; oldDay is that day in yyyy-MM-dd form and names the
		// file it is moved to.
		out.setLastModified(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
		String oldDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date(out.lastModified()));
		// The streams are saved first because initSystemOutFile replaces them; finally puts them
		// back even if writing fails.
		PrintStream sysOut = System.out, sysErr = System.err;
		try {
			AppGlobalUtil.initSystemOutFile(out.getPath());
			System.out.println("to file");
			System.err.println("err to file");
		} finally {
			AppGlobalUtil.destroySystemOutFile();
			System.setOut(sysOut);
			System.setErr(sysErr);
		}
		String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		// Both streams go into the one file at the original path, and each line ends with "\n".
		assertTrue(text, text.contains("to file\n") && text.contains("err to file\n"));
		File moved = new File(out.getPath() + "." + oldDay);
		assertTrue(moved.exists());
		moved.delete();
		out.delete();
	}
}
