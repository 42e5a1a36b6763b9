/*
 * A stand-in for Twitter (a sign-in service, not rebuilt): a plain HTTP server on loopback answering what
 * twitter4j calls to post a photo: oauth/request_token, oauth/authorize (the browser's page: a redirect to the
 * callback with oauth_token and oauth_verifier), oauth/access_token, 1.1/statuses/update_with_media.json.
 * It issues its own tokens and verifiers, checks them, and keeps the uploaded photo and text.
 * twitter4j finds it through its system properties (twitter4j.oauth.*URL, twitter4j.restBaseURL).
 */
package com.calravio.bolleplayer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterStandIn {
	final String consumerKey;
	final HttpServer server;
	final SecureRandom random = new SecureRandom();
	final Map<String, String> callbacks = new ConcurrentHashMap<>(); // request token -> callback
	final Map<String, String> verifiers = new ConcurrentHashMap<>(); // request token -> verifier
	final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	/** what the last upload held */
	public volatile byte[] photo;
	public volatile String text;

	/** port 0: any free port */
	public TwitterStandIn(int port, String consumerKey) throws IOException {
		this.consumerKey = consumerKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/oauth/request_token", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> oauth = oauth(ex);
				String callback = oauth.get("oauth_callback");
				if (callback == null) {
					reply(ex, 401, "Bad consumer key or callback");
					return;
				}
				String token = token();
				callbacks.put(token, callback);
				reply(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + token() + "&oauth_callback_confirmed=true");
			}
		});
		server.createContext("/oauth/authorize", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String query = ex.getRequestURI().getQuery();
				String token = ("&" + query).replaceFirst("^.*&oauth_token=([^&]*).*$", "$1");
				String callback = callbacks.get(token);
				if (callback == null) {
					reply(ex, 401, "Unknown request token");
					return;
				}
				String verifier = token();
				verifiers.put(token, verifier);
				// The redirect to the callback happens at once, with no sign-in or consent page.
				// Twitter instead shows its page so the user can sign in and approve before
				// redirecting.
				ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
						+ "oauth_token=" + token + "&oauth_verifier=" + verifier);
				reply(ex, 302, "");
			}
		});
		server.createContext("/oauth/access_token", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> oauth = oauth(ex);
				String token = oauth.get("oauth_token");
				String verifier = token == null ? null : verifiers.get(token);
				if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
					reply(ex, 401, "Bad request token or verifier");
					return;
				}
				callbacks.remove(token);
				verifiers.remove(token);
				String access = token();
				accessTokens.add(access);
				// user_id and screen_name are fixed values here. Twitter returns those of the
				// account that signed in.
				reply(ex, 200, "oauth_token=" + access + "&oauth_token_secret=" + token() + "&user_id=1&screen_name=bolle");
			}
		});
		server.createContext("/1.1/statuses/update_with_media.json", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String token = oauth(ex).get("oauth_token");
				if (token == null || !accessTokens.contains(token)) {
					reply(ex, 401, "{\"errors\":[{\"code\":89}]}");
					return;
				}
				Map<String, byte[]> parts = multipart(ex);
				if (parts.get("media[]") == null || parts.get("status") == null) {
					reply(ex, 400, "{\"errors\":[{\"code\":38}]}");
					return;
				}
				text = new String(parts.get("status"), StandardCharsets.UTF_8);
				photo = parts.get("media[]");
				// The reply holds only an id. Twitter answers with the full status object.
				reply(ex, 200, "{\"id\":" + (random.nextInt(1000000) + 1) + "}");
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	String token() {
		return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
	}

	/** the request's OAuth parameters, none unless it names this consumer */
	Map<String, String> oauth(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<>();
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth "))
			return params;
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
		while (m.find())
			params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		// twitter4j sends oauth_callback and oauth_verifier in the form body
		if ("application/x-www-form-urlencoded".equals(ex.getRequestHeaders().getFirst("Content-Type")))
			for (String pair : new String(body(ex), StandardCharsets.UTF_8).split("&"))
				if (pair.contains("="))
					params.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		// Only oauth_consumer_key is compared. The signature, timestamp and nonce go unchecked,
		// whereas Twitter verifies the OAuth signature and rejects a request that does not match.
		if (!consumerKey.equals(params.get("oauth_consumer_key")))
			params.clear();
		return params;
	}

	/** the parts of a multipart/form-data body by name */
	static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
		Map<String, byte[]> parts = new HashMap<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary="))
			return parts;
		// ISO-8859-1 keeps every byte as one char
		String all = new String(body(ex), StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (headerEnd < 0 || !name.find() || name.start() > headerEnd)
				continue;
			parts.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	static byte[] body(HttpExchange ex) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = ex.getRequestBody().read(buf)) > 0;)
			body.write(buf, 0, n);
		return body.toByteArray();
	}

	static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
