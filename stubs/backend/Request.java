/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): one request as an endpoint sees it. The
 * app posts url-encoded forms (and sometimes query strings); both are read into one parameter map, the form
 * winning over the query for a name sent twice. The raw body and the headers stay available for endpoints that
 * take other bodies (multipart, JSON).
 */
package backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.Headers;

public final class Request {

	public final String method;
	/** Path below the server's base, with a leading '/', e.g. "/hello.ashx" or "/v2/history/events". */
	public final String path;
	public final Headers headers;
	public final byte[] body;
	private final Map<String, String> params;

	public Request(String method, String path, String rawQuery, Headers headers, byte[] body) {
		this.method = method;
		this.path = path;
		this.headers = headers;
		this.body = body;
		Map<String, String> all = new LinkedHashMap<>();
		parseForm(rawQuery, all);
		String type = headers.getFirst("Content-Type");
		if (body.length > 0 && (type == null || type.toLowerCase().contains("x-www-form-urlencoded"))) {
			parseForm(new String(body, StandardCharsets.UTF_8), all);
		}
		this.params = Collections.unmodifiableMap(all);
	}

	/** The value sent for name, or null when it was not sent. */
	public String param(String name) {
		return params.get(name);
	}

	/** The value sent for name, trimmed, or "" when it was not sent. */
	public String text(String name) {
		String value = params.get(name);
		return value == null ? "" : value.trim();
	}

	public Map<String, String> params() {
		return params;
	}

	/** User and password of a Basic Authorization header, or null when there is none. */
	public String[] basicAuth() {
		List<String> values = headers.get("Authorization");
		if (values == null) {
			return null;
		}
		for (String value : values) {
			if (value.regionMatches(true, 0, "Basic ", 0, 6)) {
				try {
					String pair = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
					int colon = pair.indexOf(':');
					if (colon >= 0) {
						return new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
					}
				} catch (IllegalArgumentException e) {
					return null;
				}
			}
		}
		return null;
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	@Override
	public String toString() {
		return method + " " + path;
	}
}
