// Part of the stand-in servers in stubs/: what the guide, POI and ad stand-ins share. Each runs on
// the JDK's own HTTP server at 127.0.0.1.
package obmero.android.hearway.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class Http {
	interface Answer {
		/** Gives the body for the query, or null for 404. */
		byte[] answer(String path, Map<String, String> query) throws Exception;
	}

	static HttpServer serve(String contentType, Answer answer) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler(contentType, answer));
		server.start();
		return server;
	}

	static String address(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static HttpHandler handler(String contentType, Answer answer) {
		return exchange -> {
			byte[] body;
			try {
				body = answer.answer(exchange.getRequestURI().getPath(), query(exchange));
			} catch (Exception e) {
				body = null;
			}
			// Text goes as text; anything else as octet-stream, which java.net.URL.getContent() on
			// the JVM hands back as a plain InputStream, as Android's does for every type.
			String type = contentType;
			if (body == null) {
				type = "text/plain";
				exchange.sendResponseHeaders(404, 0);
			} else {
				if (exchange.getRequestURI().getPath().endsWith(".png")) type = "application/octet-stream";
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(200, body.length);
			}
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) out.write(body);
			}
		};
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim());
		}
		return q;
	}

	/** Metres between two points, on a sphere. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
