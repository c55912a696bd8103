/*
 * Stand-in for the monitoring report server, which is not in this code: it takes the reports that
 * com.eltevel.utils.client.ReportServerClient posts (a ReportSummary as JSON) and prints each on a line.
 * Start: java stubs/ReportServer.java [port]   (default 8090; reportAddr=http://127.0.0.1:8090/report)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ReportServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", ex -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			System.out.println("report " + body.toString(StandardCharsets.UTF_8));
			System.out.flush();
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		System.out.println("report server on " + port);
		System.out.flush();
	}
}
