package standin;

import com.elravo.fzmobile.fzsecurity.KeyValuePair;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// Stand-in for the game's server (the Insight Center host), on 127.0.0.1: /init logs a device in
// when its signature matches, /rpc and the pages answer only a logged-in session. Prints each
// request with its answer's status.
public class GameServer {
	public static final String SESSION_COOKIE = "fzsession";
	private static final long SESSION_MS = 60 * 60 * 1000;

	private final String consumerSecret;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private HttpServer server;
	private int port;

	/**
	 * Starts on a free port.
	 */
	public GameServer(String consumerSecret) throws IOException {
		this.consumerSecret = consumerSecret;
		start();
	}

	/**
	 * Starts again on the same port after stop(), keeping its sessions.
	 */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		port = server.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + port;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/init")) {
			List<KeyValuePair> params = parseQuery(exchange.getRequestURI().getRawQuery());
			String sig = null;
			if (!params.isEmpty() && params.get(params.size() - 1).getKey().equals("sig")) {
				sig = params.remove(params.size() - 1).getValue();
			}
			if (sig == null || !sig.equals(new Signer().getHash(params, consumerSecret))) {
				answer(exchange, 403, "text/plain", "bad signature");
				return;
			}
			String session = UUID.randomUUID().toString();
			sessions.add(session);
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			String expires = format.format(new Date(System.currentTimeMillis() + SESSION_MS));
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Expires=" + expires + "; Path=/");
			answer(exchange, 200, "application/json", "{\"result\":\"ok\"}");
		} else if (!hasSession(exchange)) {
			answer(exchange, 401, "text/plain", "not logged in");
		} else if (path.equals("/rpc")) {
			answer(exchange, 200, "application/json", "{\"result\":\"ok\"}");
		} else {
			answer(exchange, 200, "text/html", "<html><body><h1>" + path + "</h1></body></html>");
		}
	}

	private boolean hasSession(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.contains(pair[1])) {
					return true;
				}
			}
		}
		return false;
	}

	private static List<KeyValuePair> parseQuery(String rawQuery) throws UnsupportedEncodingException {
		List<KeyValuePair> params = new ArrayList<KeyValuePair>();
		if (rawQuery != null && !rawQuery.isEmpty()) {
			for (String part : rawQuery.split("&")) {
				String[] pair = part.split("=", 2);
				params.add(new KeyValuePair(URLDecoder.decode(pair[0], "UTF-8"),
						pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : ""));
			}
		}
		return params;
	}

	private static void answer(HttpExchange exchange, int code, String type, String body) throws IOException {
		System.out.println("server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
