/*
 * Answers twitter4j's sign-in and status posts from memory: tokens are fresh UUIDs and tweet ids
 * count up from 1, where Twitter issues its own ids, and its tweets carry more fields, such as
 * id_str and user.
 */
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Stand-in for Twitter's API, on 127.0.0.1, for one app (consumer key). OAuth 1.0a sign-in:
// oauth/request_token gives the app a request token, oauth/authorize is the sign-in page (the user
// approves: it redirects to the app's callback with a verifier), oauth/access_token swaps an approved
// request token and its verifier for an access token. REST: statuses/update.json and
// statuses/update_with_media.json post a status for a request signed with an access token.
// twitter4j reaches it through its own properties (twitter4j.restBaseURL, twitter4j.oauth.*URL).
// Signatures are not checked. Prints each request.
public class TwitterApi {
	private static final Pattern STATUS_PART = Pattern.compile(
			"name=\"status\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL);
	private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final String consumerKey;
	private final HttpServer server;
	private final AtomicLong nextId = new AtomicLong(1);
	// Request token -> the app's callback and, once the user approved, the verifier.
	private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();

	public TwitterApi(String consumerKey) throws IOException {
		this.consumerKey = consumerKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/1.1/statuses/", this::handle);
		server.createContext("/oauth/", this::oauth);
		server.start();
	}

	/**
	 * The value for twitter4j.restBaseURL.
	 */
	public String getRestBaseUrl() {
		return url("/1.1/");
	}

	/**
	 * The value for twitter4j.oauth.requestTokenURL.
	 */
	public String getRequestTokenUrl() {
		return url("/oauth/request_token");
	}

	/**
	 * The value for twitter4j.oauth.authorizationURL.
	 */
	public String getAuthorizationUrl() {
		return url("/oauth/authorize");
	}

	/**
	 * The value for twitter4j.oauth.accessTokenURL.
	 */
	public String getAccessTokenUrl() {
		return url("/oauth/access_token");
	}

	public void stop() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> auth = oauthParameters(exchange);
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
		if (!consumerKey.equals(auth.get("oauth_consumer_key")) || auth.get("oauth_token") == null) {
			answer(exchange, 401, "application/json", "{\"errors\":[{\"message\":\"Bad Authentication data\",\"code\":215}]}");
		} else if (status == null) {
			answer(exchange, 400, "application/json", "{\"errors\":[{\"message\":\"Missing status\",\"code\":170}]}");
		} else {
			// No time zone is set on this format, so created_at comes out in the JVM's default
			// zone, while Twitter always gives it in UTC (+0000).
			SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			JSONObject tweet = new JSONObject();
			try {
				tweet.put("id", nextId.getAndIncrement());
				tweet.put("text", status);
				tweet.put("created_at", format.format(new Date()));
			} catch (org.json.JSONException e) {
				throw new IOException(e);
			}
			answer(exchange, 200, "application/json", tweet.toString());
		}
	}

	private void oauth(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		Map<String, String> auth = oauthParameters(exchange);
		System.out.println("twitter: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		String token = path.equals("/oauth/authorize") && query != null && query.startsWith("oauth_token=")
				? query.substring(12) : auth.getOrDefault("oauth_token", "");
		String[] issued = requestTokens.get(token);
		if (path.equals("/oauth/authorize") && issued != null) {
			issued[1] = UUID.randomUUID().toString();
			exchange.getResponseHeaders().add("Location",
					issued[0] + "?oauth_token=" + token + "&oauth_verifier=" + issued[1]);
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		} else if (!consumerKey.equals(auth.get("oauth_consumer_key"))) {
			answer(exchange, 401, "text/plain", "Invalid consumer or request token.");
		} else if (path.equals("/oauth/request_token") && auth.get("oauth_callback") != null) {
			token = UUID.randomUUID().toString();
			requestTokens.put(token, new String[] {auth.get("oauth_callback"), null});
			answer(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
					+ "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/access_token") && issued != null && issued[1] != null
				&& issued[1].equals(auth.get("oauth_verifier"))) {
			requestTokens.remove(token);
			// Twitter's answer here also carries user_id and screen_name; this one gives only the
			// access token and its secret.
			answer(exchange, 200, "text/plain", "oauth_token=" + nextId.getAndIncrement() + "-" + UUID.randomUUID()
					+ "&oauth_token_secret=" + UUID.randomUUID());
		} else {
			answer(exchange, 401, "text/plain", "Invalid request.");
		}
	}

	/**
	 * The oauth_* parameters of the request's Authorization header, decoded.
	 */
	private static Map<String, String> oauthParameters(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = new HashMap<>();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			Matcher matcher = HEADER_PARAM.matcher(auth);
			while (matcher.find()) {
				parameters.put(matcher.group(1), URLDecoder.decode(matcher.group(2), "UTF-8"));
			}
		}
		return parameters;
	}

	private static void answer(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
