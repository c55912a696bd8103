package com.eltevel.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** HTTP servers on 127.0.0.1 for the tests: one per port, a handler per path, every request kept. */
public class LocalHttp {

	public static class Req {
		public String method, path, query;
		public byte[] body;
		public Headers headers;
		/** What the answer may set for the reply. */
		public int status = 200;
		public Headers replyHeaders;

		public String body(String charset) throws IOException {
			return new String(body, charset);
		}
	}

	public interface Answer {
		String answer(Req req) throws IOException;
	}

	/** Answers every request with the same text. */
	public static Answer text(final String text) {
		return new Answer() {
			public String answer(Req req) {
				return text;
			}
		};
	}

	/**
	 * Servers keyed by the port they are bound to, guarded by the lock on serve; key 0 is never
	 * stored.
	 */
	private static final Map<Integer, HttpServer> servers = new HashMap<Integer, HttpServer>();

	/**
	 * Every request to every server, in arrival order; copy-on-write, so a test can read it while
	 * handler threads add to it.
	 */
	public static final List<Req> received = new CopyOnWriteArrayList<Req>();

	/** Serves path on port (0: a new free port) and returns the port. */
	public static synchronized int serve(int port, String path, final Answer answer) throws IOException {
		HttpServer server = servers.get(port);
		if (server == null) {
			// Binds to loopback only, with a backlog of 50.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
			server.start();
			// With port 0 the system picks a free port; read it back so the map and the caller get
			// the real one.
			port = server.getAddress().getPort();
			servers.put(port, server);
		}
		// Serving a path again replaces its handler; removeContext throws IllegalArgumentException
		// when the path has none.
		try {
			server.removeContext(path);
		} catch (IllegalArgumentException e) {
			// not served yet
		}
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Req req = new Req();
				req.method = ex.getRequestMethod();
				req.path = ex.getRequestURI().getPath();
				req.query = ex.getRequestURI().getRawQuery();
				req.headers = ex.getRequestHeaders();
				req.body = readAll(ex.getRequestBody());
				// Given to the answer so it can add reply headers before they are sent.
				req.replyHeaders = ex.getResponseHeaders();
				received.add(req);
				String text;
				int status;
				try {
					text = answer.answer(req);
					// The status is read after answer runs, since the answer may change it.
					status = req.status;
				} catch (RuntimeException e) {
					// A RuntimeException from the answer becomes a 500 carrying its text; an
					// IOException leaves the handler.
					text = e.toString();
					status = 500;
				}
				byte[] out = text == null ? new byte[0] : text.getBytes("UTF-8");
				// A length of -1 tells HttpServer there is no body, and HEAD replies never carry
				// one even when the answer gave text.
				boolean noBody = out.length == 0 || "HEAD".equals(req.method);
				ex.sendResponseHeaders(status, noBody ? -1 : out.length);
				OutputStream os = ex.getResponseBody();
				if (!noBody) {
					os.write(out);
				}
				os.close();
			}
		});
		return port;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// read gives -1 at the end of the stream, which stops the loop.
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	/** Runs main of a class in a new JVM with this one's class path and host names; returns the last line it prints. */
	public static String runJava(Class<?> main, String arg) throws IOException, InterruptedException {
		return runJava("", main, arg);
	}

	/** The same, with classPathFirst (ending in a path separator, or empty) before this JVM's class path. */
	public static String runJava(String classPathFirst, Class<?> main, String arg) throws IOException, InterruptedException {
		// Passes on the hosts file and user.home, so the child resolves the same test host names
		// and uses the same home directory.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPathFirst + System.getProperty("java.class.path"),
				"-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
				"-Duser.home=" + System.getProperty("user.home"), main.getName(), arg).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// All output is read before waitFor, so a full pipe cannot stall the child; stderr goes to
		// this console.
		String[] lines = new String(readAll(p.getInputStream()), "UTF-8").trim().split("\n");
		p.waitFor();
		// Only the last printed line counts, so earlier output does not matter.
		return lines[lines.length - 1];
	}

	/** Decodes a query string or form body. */
	public static Map<String, String> form(String text, String charset) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		// null text gives an empty map.
		if (text == null) {
			return map;
		}
		for (String pair : text.trim().split("&")) {
			int eq = pair.indexOf('=');
			// Pairs without '=' or with an empty name are skipped; only the value is URL-decoded,
			// and a repeated name keeps its last value.
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		return map;
	}
}
