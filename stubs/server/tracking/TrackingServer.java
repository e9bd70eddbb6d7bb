// Stand-in for the race's tracking server, which can't be had here: a plain JDK HttpServer on
// 127.0.0.1 that keeps the last position posted for each runner (or old-service unit) in memory.
// Start it with: java stubs/server/tracking/TrackingServer.java PORT
package tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrackingServer {

	private static final Charset ISO = StandardCharsets.ISO_8859_1;

	/** The last form posted, under "rafaelacorre/" + bib number or "gisar_rafaela/" + unidad_id. */
	public final Map<String, Map<String, String>> tracings = new ConcurrentHashMap<>();
	private final HttpServer server;

	public TrackingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/rafaelacorre/back/tracings/add", ex -> add(ex, "rafaelacorre/", "nro_pechera"));
		server.createContext("/gisar_rafaela/tracings/add", ex -> add(ex, "gisar_rafaela/", "unidad_id"));
		server.createContext("/rafaelacorre/back/tracings/get/", this::get);
		server.createContext("/rafaelacorre/back/tracings/listar", this::listar);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void add(HttpExchange ex, String prefix, String idField) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), ISO).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], ISO), URLDecoder.decode(kv[1], ISO));
			}
		}
		String id = form.get(idField);
		if (id == null || id.isEmpty()) {
			reply(ex, "{false}");
			return;
		}
		tracings.put(prefix + id, form);
		reply(ex, "{true}");
	}

	private void get(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = tracings.get("rafaelacorre/" + path.substring(path.lastIndexOf('/') + 1));
		if (form == null) {
			reply(ex, "{false}");
		} else {
			reply(ex, "{\"Corredor\":{" + xy(form) + ",\"velocidad\":" + number(form, "velocidad") + "}}");
		}
	}

	private void listar(HttpExchange ex) throws IOException {
		StringBuilder list = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> e : tracings.entrySet()) {
			if (e.getKey().startsWith("rafaelacorre/")) {
				list.append(list.length() == 0 ? "" : ",").append("{").append(xy(e.getValue())).append("}");
			}
		}
		reply(ex, list.length() == 0 ? "{false}" : "{\"Corredores\":[" + list + "]}");
	}

	private static String xy(Map<String, String> form) {
		return "\"x\":" + number(form, "x") + ",\"y\":" + number(form, "y");
	}

	private static double number(Map<String, String> form, String field) {
		String value = form.get(field);
		return value == null ? 0 : Double.parseDouble(value);
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes(ISO);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=ISO-8859-1");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		TrackingServer server = new TrackingServer(Integer.parseInt(args[0]));
		System.out.println("Tracking server on http://127.0.0.1:" + server.port());
	}
}
