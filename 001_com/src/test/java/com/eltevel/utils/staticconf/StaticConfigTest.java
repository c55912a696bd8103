/*
 * Serves config and static files from a local HTTP server, and writes StaticConfig.properties into
 * the classpath root before StaticConfig or StaticConfigClient load. StaticConfig takes its
 * version map from a local file, and StaticConfigClient takes its map from the server's
 * versionconfig and version files. The same path therefore gets v3/v7 names from one and v4/v8
 * names from the other. The fetches counter shows when content comes from a cache rather than from
 * the server.
 */
package com.eltevel.utils.staticconf;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import com.eltevel.test.LocalHttp;
import com.eltevel.test.LocalHttp.Req;
import com.eltevel.utils.file.FileTool;

/** Versioned static file URLs, from a local file (StaticConfig) and from a config server (StaticConfigClient), on 127.0.0.1. */
public class StaticConfigTest {

	private static String base;
	/**
	 * Counts only static content requests, not the two config files.
	 */
	private static final AtomicInteger fetches = new AtomicInteger();
	/**
	 * Volatile because the HTTP server's threads read it while a test sets it.
	 */
	private static volatile boolean down;

	@BeforeClass
	public static void configure() throws IOException {
		int port = LocalHttp.serve(0, "/", new LocalHttp.Answer() {
			public String answer(Req req) {
				// Answers 404 for everything while down is set, and for any path containing
				// "missing".
				if (down || req.path.contains("missing")) {
					req.status = 404;
					return "";
				}
				if (req.path.equals("/conf/versionconfig.properties")) {
					return "autoReload=true\nautoReloadNavi=true\nreloadRate=60\nstaticServer=" + base + "/s2\njsStaticServer=" + base + "/js2\n";
				}
				if (req.path.equals("/conf/version.properties")) {
					return "/css/a.css=/css/a.v4.css\n/js/b.js=/js/b.v8.js\n";
				}
				fetches.incrementAndGet();
				return "content of " + req.path;
			}
		});
		base = "http://127.0.0.1:" + port;
		File versions = File.createTempFile("versions", ".properties");
		Files.write(versions.toPath(), "/css/a.css=/css/a.v3.css\n/js/b.js=/js/b.v7.js\n".getBytes("UTF-8"));
		// StaticConfig.properties in the classpath root folder, read by both classes when they load
		Files.write(new File(FileTool.getClassPath(), "StaticConfig.properties").toPath(),
				("filepath=" + versions.getPath() + "\nreloadRate=3600\nstaticServer=" + base + "/s\njsStaticServer=" + base + "/js\nautoReload=true\n"
						+ "versionconfigURL=" + base + "/conf/versionconfig.properties\nversionURL=" + base + "/conf/version.properties\n")
						.getBytes("UTF-8"));
	}

	@Test
	public void urlsAndContentsFromTheLocalFile() {
		// Known paths get their versioned name, .js files go to jsStaticServer, and unknown paths
		// keep their name under staticServer.
		assertEquals(base + "/s/css/a.v3.css", StaticConfig.getURL("/css/a.css"));
		assertEquals(base + "/js/js/b.v7.js", StaticConfig.getURL("/js/b.js"));
		assertEquals(base + "/s/img/x.png", StaticConfig.getURL("/img/x.png"));
		int before = fetches.get();
		assertEquals("content of /s/css/a.v3.css", StaticConfig.getContent("/css/a.css"));
		assertEquals("content of /s/css/a.v3.css", StaticConfig.getContent("/css/a.css", "UTF-8"));
		// Two getContent calls, with and without a charset, fetch the file only once.
		assertEquals(before + 1, fetches.get());
	}

	@Test
	public void urlsAndContentsFromTheConfigServer() {
		assertEquals(base + "/s2/css/a.v4.css", StaticConfigClient.getURL("/css/a.css"));
		assertEquals(base + "/js2/js/b.v8.js", StaticConfigClient.getURL("/js/b.js"));
		assertEquals(base + "/s2/none.css", StaticConfigClient.getURL("/none.css"));
		assertEquals("content of /js2/js/b.v8.js", StaticConfigClient.getContent("/js/b.js"));
		int before = fetches.get();
		assertEquals("content of /js2/js/b.v8.js", StaticConfigClient.getContent("/js/b.js"));
		// The earlier getContent filled a cache, so no new fetch is made.
		assertEquals(before, fetches.get());
		// Content that can't be fetched comes back as markup pointing at its URL: a link tag for
		// the .css path and a script tag for the .SWF path.
		assertEquals("</style><link type='text/css' href='" + base + "/s2/missing.css' /><style>", StaticConfigClient.getContent("/missing.css"));
		assertEquals("</script><script src='" + base + "/s2/missing/Logo.SWF' /><script>", StaticConfigClient.getContent("/missing/Logo.SWF"));
		assertEquals(true, StaticConfigClient.isAutoReloadNavi());
		// The client keeps a copy of the version file under versionDir for later starts.
		assertEquals(true, new File(FileTool.getClassPath(), "versionDir/version.properties").isFile());
	}

	@Test
	public void localCopiesServeTheNextStartWhileTheServerIsDown() throws Exception {
		// this start downloads the local copies, the next one refreshes them
		assertEquals(base + "/s2/css/a.v4.css", StaticConfigClient.getURL("/css/a.css"));
		assertEquals(base + "/s2/css/a.v4.css", LocalHttp.runJava(StaticConfigTest.class, "/css/a.css"));
		down = true;
		try {
			// With every request answered 404, the new JVM still gets the v4 name from the copies
			// saved earlier.
			assertEquals(base + "/s2/css/a.v4.css", LocalHttp.runJava(StaticConfigTest.class, "/css/a.css"));
		} finally {
			down = false;
		}
	}

	/** A program's start that asks for a static file URL, run in a new JVM. */
	public static void main(String[] args) {
		System.out.println(StaticConfigClient.getURL(args[0]));
		// Ends the JVM even if threads started by the class are still running.
		System.exit(0);
	}
}
