/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): the table from paths to endpoints. Paths
 * are below the server's base URL and start with '/'. An exact path ("/hello.ashx") wins over a prefix
 * ("/v2/history/"); among prefixes the longest wins.
 */
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Routes {

	private final Map<String, Endpoint> exact = new LinkedHashMap<>();
	private final Map<String, Endpoint> prefixes = new LinkedHashMap<>();

	/** Answers the path exactly, whatever the method (the app posts most requests, but fetches some). */
	public Routes add(String path, Endpoint endpoint) {
		if (exact.put(path, endpoint) != null) {
			throw new IllegalStateException("two endpoints for " + path);
		}
		return this;
	}

	/** Answers every path that starts with prefix, e.g. REST paths that carry ids. */
	public Routes addPrefix(String prefix, Endpoint endpoint) {
		if (prefixes.put(prefix, endpoint) != null) {
			throw new IllegalStateException("two endpoints for " + prefix + "*");
		}
		return this;
	}

	/** The endpoint for path, or null. */
	public Endpoint find(String path) {
		Endpoint endpoint = exact.get(path);
		if (endpoint != null) {
			return endpoint;
		}
		String best = null;
		for (String prefix : prefixes.keySet()) {
			if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
				best = prefix;
			}
		}
		return best == null ? null : prefixes.get(best);
	}
}
