/*
 * Stand-in for the push service's HTTP API (http://push-server.example/), which the push-tag library
 * net.nortavan.logpush calls with form-encoded POSTs:
 * devices (application_id, platform) answers {"token": a new token} and remembers the application id;
 * tags (token, tags: JSON array of {name, value, deleted}), features (token, os_version, model, app_version, locale)
 * and opens (token, push_token) need a known token, else 403. Tag names follow the library's rule (1 to 64 letters,
 * digits or '_'), else 400 and nothing is kept; tags are kept per token and a deletion removes one.
 * Every request is printed on one line. The read methods are for the tests.
 */
package net.velridor.ranso.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushServer implements HttpHandler {
	public static final String HOST = "push-server.example";
	private static final Pattern TAG_NAME = Pattern.compile("[A-Za-z0-9_]{1,64}");

	private final Map<String, String> applicationIds = new HashMap<>();
	private final Map<String, Map<String, String>> tags = new HashMap<>();
	private final Map<String, List<String>> opens = new HashMap<>();
	private final Set<String> features = new HashSet<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		System.out.println("PushServer " + exchange.getRequestMethod() + " " + path + " " + form);
		JSONObject reply = new JSONObject();
		int status = answer(path, form, reply);
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private synchronized int answer(String path, Map<String, String> form, JSONObject reply) {
		String token = form.get("token");
		try {
			if (path.equals("/devices")) {
				if (form.get("application_id") == null) {
					return 400;
				}
				token = UUID.randomUUID().toString();
				applicationIds.put(token, form.get("application_id"));
				reply.put("token", token);
				return 200;
			}
			if (!path.equals("/tags") && !path.equals("/features") && !path.equals("/opens")) {
				return 404;
			}
			if (!applicationIds.containsKey(token)) {
				return 403;
			}
			if (path.equals("/features")) {
				features.add(token);
			} else if (path.equals("/opens")) {
				opens.computeIfAbsent(token, k -> new ArrayList<>()).add(form.get("push_token"));
			} else {
				// Every name is checked before any change is kept.
				JSONArray changes = new JSONArray(form.getOrDefault("tags", ""));
				for (int i = 0; i < changes.length(); i++) {
					if (!TAG_NAME.matcher(changes.getJSONObject(i).getString("name")).matches()) {
						return 400;
					}
				}
				Map<String, String> kept = tags.computeIfAbsent(token, k -> new HashMap<>());
				for (int i = 0; i < changes.length(); i++) {
					JSONObject change = changes.getJSONObject(i);
					if (change.optBoolean("deleted")) {
						kept.remove(change.getString("name"));
					} else {
						kept.put(change.getString("name"), change.optString("value"));
					}
				}
			}
			return 200;
		} catch (JSONException e) {
			return 400;
		}
	}

	public synchronized Map<String, String> tags(String token) {
		return new HashMap<>(tags.getOrDefault(token, Map.of()));
	}

	/** The push_tokens of the pushes reported opened, in order. */
	public synchronized List<String> opens(String token) {
		return new ArrayList<>(opens.getOrDefault(token, List.of()));
	}

	public synchronized boolean hasFeatures(String token) {
		return features.contains(token);
	}

	public synchronized String applicationIdOf(String token) {
		return applicationIds.get(token);
	}
}
