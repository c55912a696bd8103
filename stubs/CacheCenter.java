/*
 * Stand-in for the cache centre, which is not in this code: it keeps the cleared keys that
 * com.eltevel.refreshcenter.RefreshCenterClient reports and answers its queries.
 * Form posts to any path: act=add&cacheName=..&key=..&type=..  ->  "ok"
 *                         act=query&cacheName=..&time=<seconds> -> {"keys":[...],"time":0}
 * (the keys cleared at or after that time; one page, so time is always 0)
 * Start: java stubs/CacheCenter.java [port]   (default 8091; <CacheCenter><Url>http://127.0.0.1:8091/center</Url>)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheCenter {

	record Cleared(long time, String cacheName, String key, String type) {
	}

	private static final List<Cleared> cleared = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(body);
			String form = body.size() > 0 ? body.toString(StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery();
			Map<String, String> p = parse(form);
			String answer;
			int status = 200;
			if ("add".equals(p.get("act"))) {
				synchronized (cleared) {
					cleared.add(new Cleared(System.currentTimeMillis() / 1000, p.get("cacheName"), p.get("key"), p.get("type")));
				}
				System.out.println("cleared " + p.get("cacheName") + " " + p.get("key") + " type " + p.get("type"));
				answer = "ok";
			} else if ("query".equals(p.get("act"))) {
				long since = Long.parseLong(p.get("time"));
				Set<String> keys = new LinkedHashSet<>();
				synchronized (cleared) {
					for (Cleared c : cleared) {
						if (c.time() >= since && c.cacheName().equals(p.get("cacheName"))) {
							keys.add(c.key());
						}
					}
				}
				StringBuilder json = new StringBuilder("{\"keys\":[");
				for (String key : keys) {
					json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append('"').append(escape(key)).append('"');
				}
				answer = json.append("],\"time\":0}").toString();
			} else {
				status = 400;
				answer = "act must be add or query";
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		System.out.println("cache centre on " + port);
		System.out.flush();
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> map = new HashMap<>();
		if (form != null) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
