package promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A small working replacement of the promotion server (the app's http://promo-server.example/ad/),
 * on the JDK's HTTP server: it answers get-ad.php, get-app-sspad.php and analysis.php from the
 * per-app data in apps.properties beside it, and serves the promotion sheet images it names.
 * The hosts file beside it points the app's host name at 127.0.0.1, where it listens on port 80.
 */
public class PromoServer {
	public static final Path DIR = Paths.get("stubs/promo-server");

	/** The usage reports received, each as its form fields. */
	public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final Properties apps = new Properties();
	private final HttpServer server;

	public PromoServer(Path data, int port) throws IOException {
		try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
			apps.load(reader);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ad/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/ad/".length());
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String app = query.get("i");
		if (name.equals("get-ad.php")) {
			String sheet = apps.getProperty(app + ".sheet");
			if (sheet == null) {
				json(exchange, "{\"errorCode\":1,\"result\":\"unknown app\"}");
			} else {
				String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/ad/" + sheet;
				json(exchange, "{\"errorCode\":0,\"result\":" + quote(url + "," + apps.getProperty(app + ".links")) + "}");
			}
		} else if (name.equals("get-app-sspad.php")) {
			String networks = apps.getProperty(app + ".networks");
			if (networks == null) {
				json(exchange, "{\"errorCode\":1,\"result\":[]}");
				return;
			}
			StringBuilder result = new StringBuilder();
			for (String network : networks.split(",")) {
				result.append(result.length() == 0 ? "" : ",").append("{\"adtype\":").append(quote(network));
				String prefix = app + "." + network + ".";
				for (String key : apps.stringPropertyNames()) {
					if (key.startsWith(prefix)) {
						result.append(',').append(quote(key.substring(prefix.length()))).append(':').append(quote(apps.getProperty(key)));
					}
				}
				result.append('}');
			}
			json(exchange, "{\"errorCode\":0,\"result\":[" + result + "]}");
		} else if (name.equals("analysis.php") && exchange.getRequestMethod().equals("POST")) {
			try (InputStream in = exchange.getRequestBody()) {
				reports.add(form(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			}
			send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		} else if (apps.containsValue(name)) {
			send(exchange, 200, "image/png", Files.readAllBytes(DIR.resolve(name)));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return fields;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void json(HttpExchange exchange, String body) throws IOException {
		send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
