/*
 * Tests the static and pooled HTTPLongClient calls against one LocalHttp handler on path / that
 * records the last request and answers by path. /missing gives 404, /flaky alternates 503 and
 * success, and /auth gives a Basic challenge or the decoded credentials. Any other path gets a
 * body echoing the method and path after Chinese text.
 */
package com.eltevel.utils.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import com.eltevel.test.LocalHttp;
import com.eltevel.test.LocalHttp.Req;

/** The pooled HTTP helper against a server on 127.0.0.1. */
public class HTTPLongClientTest {

	private static String base;
	/**
	 * Last request the server saw, read by the tests to check bodies and headers.
	 */
	private static Req last;
	/**
	 * Counts /flaky hits; odd counts fail, so after a reset the first call fails and the second
	 * succeeds.
	 */
	private static final AtomicInteger flaky = new AtomicInteger();

	@BeforeClass
	public static void serve() throws IOException {
		int port = LocalHttp.serve(0, "/", new LocalHttp.Answer() {
			public String answer(Req req) throws IOException {
				last = req;
				if (req.path.equals("/missing")) {
					req.status = 404;
					return "no";
				}
				if (req.path.equals("/flaky") && flaky.incrementAndGet() % 2 == 1) {
					req.status = 503;
					return "busy";
				}
				if (req.path.equals("/auth")) {
					String auth = req.headers.getFirst("Authorization");
					if (auth == null) {
						req.status = 401;
						req.replyHeaders.add("WWW-Authenticate", "Basic realm=\"r\"");
						return "who";
					}
					// Drops the six-character "Basic " prefix and decodes the rest, so the body is
					// user:password.
					return new String(Base64.getDecoder().decode(auth.substring(6)), "UTF-8");
				}
				return "中文 " + req.method + " " + req.path;
			}
		});
		base = "http://127.0.0.1:" + port;
	}

	@Test
	public void getAndPostWithParametersHeadersAndRetries() throws IOException {
		assertEquals("中文 GET /a", HTTPLongClient.getUrlContent(base + "/a", true, "UTF-8"));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", "值");
		params.put("ids", Arrays.asList(1, 2));
		assertEquals("中文 POST /p", HTTPLongClient.getUrlContent(base + "/p", false, params, "UTF-8"));
		String form = last.body("UTF-8");
		// In UTF-8, 值 is encoded as %E5%80%BC, and a list parameter repeats its key once per
		// element.
		assertTrue(form, form.contains("name=%E5%80%BC") && form.contains("ids=1&ids=2"));

		HTTPLongClient client = HTTPLongClient.newInstance(1000, 2000);
		Map<String, String> headers = Collections.singletonMap("X-Token", "t1");
		assertEquals("中文 GET /h", client.getUrlContent(base + "/h", true, headers, "UTF-8", 1));
		assertEquals("t1", last.headers.getFirst("X-Token"));

		// After the reset the first call is count 1 (503) and the retry is count 2 (200), so a
		// final count of 2 shows exactly one retry.
		flaky.set(0);
		assertEquals("中文 GET /flaky", client.geturlcontent(base + "/flaky", true, "UTF-8", 1));
		assertEquals(2, flaky.get());
		try {
			// /missing always answers 404, which must surface as a RuntimeException.
			client.geturlcontent(base + "/missing", true, "UTF-8", 1);
			fail("a 404 is an error");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void headDownloadAndAuth() {
		assertTrue(HTTPLongClient.isExists(base + "/here"));
		// isExists probes with HEAD, for which LocalHttp sends no body.
		assertEquals("HEAD", last.method);
		assertFalse(HTTPLongClient.isExists(base + "/missing"));

		byte[] body = HTTPLongClient.newInstance().download(base + "/file", Arrays.asList("a=1", "b=2"));
		assertArrayEquals(("中文 GET /file").getBytes(java.nio.charset.StandardCharsets.UTF_8), body);
		// The cookie strings are joined into one header, each followed by a semicolon.
		assertEquals("a=1;b=2;", last.headers.getFirst("cookie"));

		// The handler returns the decoded Authorization header, so a match shows the credentials
		// were sent as Basic auth.
		assertEquals("user:secret", HTTPLongClient.getUrlContentWithAuth(base + "/auth", "UTF-8", "user", "secret"));
	}

	@Test
	public void postFileWithListParameters() throws IOException {
		File file = File.createTempFile("post", ".txt");
		Files.write(file.toPath(), "file content".getBytes("UTF-8"));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("tag", Arrays.asList("x", "y"));
		params.put("title", "中文说明");
		assertEquals("中文 POST /upload", HTTPLongClient.postFile(base + "/upload", "upfile", file, params, "UTF-8"));
		String body = last.body("UTF-8");
		// Each text part carries its own charset and 8bit transfer headers, and a list value
		// becomes one part per element under the same name.
		assertTrue(body, body.contains("name=\"tag\"\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\nx\r\n"));
		assertTrue(body, body.contains("\r\n\r\ny\r\n"));
		assertTrue(body, body.contains("\r\n\r\n中文说明\r\n"));
		assertTrue(body, body.contains("name=\"upfile\"; filename=\"" + file.getName() + "\""));
		assertTrue(body, body.contains("file content"));
		file.delete();
	}
}
