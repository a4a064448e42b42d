/*
 * Stands in for a Selenium grid hub's console page (/grid/console), which the Settings tab's
 * "Generate caps" reads to write one grid/caps file per node.
 * Run: java stubs/GridConsole.java <port> <nodes-file>
 * The nodes file holds one node per line, its capabilities as "platformName=Android, version=9, deviceName=Pixel".
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GridConsole {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String nodesFile = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/grid/console", exchange -> {
			StringBuilder html = new StringBuilder("<html><head><title>Grid Console</title></head><body>\n");
			for (String node : Files.readAllLines(Paths.get(nodesFile))) {
				if (node.trim().isEmpty()) continue;
				html.append("<div class=\"proxy\"><p>capabilities: Capabilities [{").append(node.trim()).append("}]</p></div>\n");
			}
			byte[] body = html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			System.out.println("[GridConsole] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		});
		server.start();
		System.out.println("[GridConsole] listening on http://127.0.0.1:" + port + "/grid/console, nodes from " + nodesFile);
	}
}
