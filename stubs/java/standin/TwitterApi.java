package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Stand-in for Twitter's REST API, on 127.0.0.1: statuses/update.json and
// statuses/update_with_media.json post a status for a request signed with an access token.
// twitter4j reaches it through its own property twitter4j.restBaseURL. Prints each request.
public class TwitterApi {
	private static final Pattern STATUS_PART = Pattern.compile(
			"name=\"status\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL);

	private final HttpServer server;
	private final AtomicLong nextId = new AtomicLong(1);

	public TwitterApi() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/1.1/statuses/", this::handle);
		server.start();
	}

	/**
	 * The value for twitter4j.restBaseURL.
	 */
	public String getRestBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/1.1/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String status = null;
		if (path.endsWith("/update.json")) {
			for (String pair : body.split("&")) {
				if (pair.startsWith("status=")) {
					status = URLDecoder.decode(pair.substring(7), "UTF-8");
				}
			}
		} else if (path.endsWith("/update_with_media.json") && body.contains("name=\"media[]\"")) {
			Matcher matcher = STATUS_PART.matcher(body);
			if (matcher.find()) {
				status = new String(matcher.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
		}
		System.out.println("twitter: " + exchange.getRequestMethod() + " " + path + " status=" + status);
		if (auth == null || !auth.startsWith("OAuth ") || !auth.contains("oauth_token=")) {
			answer(exchange, 401, "{\"errors\":[{\"message\":\"Bad Authentication data\",\"code\":215}]}");
		} else if (status == null) {
			answer(exchange, 400, "{\"errors\":[{\"message\":\"Missing status\",\"code\":170}]}");
		} else {
			SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			JSONObject tweet = new JSONObject();
			try {
				tweet.put("id", nextId.getAndIncrement());
				tweet.put("text", status);
				tweet.put("created_at", format.format(new Date()));
			} catch (org.json.JSONException e) {
				throw new IOException(e);
			}
			answer(exchange, 200, tweet.toString());
		}
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
