/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): what an endpoint answers. The provider's
 * API answers with HTTP 200 and puts its own status codes ("201", "405", ...) or a JSON object in the body, which is
 * how the app's callers read it; other HTTP statuses are for requests that reach no endpoint.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class Reply {

	public final int httpStatus;
	public final String contentType;
	public final byte[] body;
	/** False for replies that carry a password, which the server's log then leaves out. */
	public final boolean loggable;
	/** Extra response headers (Content-Range, Last-Modified...). */
	public final java.util.Map<String, String> headers = new java.util.LinkedHashMap<>();

	public Reply(int httpStatus, String contentType, byte[] body) {
		this(httpStatus, contentType, body, true);
	}

	private Reply(int httpStatus, String contentType, byte[] body, boolean loggable) {
		this.httpStatus = httpStatus;
		this.contentType = contentType;
		this.body = body;
		this.loggable = loggable;
	}

	/** A plain text body, such as a status code or a login. */
	public static Reply text(String text) {
		return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** One of the API's numeric status codes as the whole body, e.g. code(201) gives "201". */
	public static Reply code(int code) {
		return text(String.valueOf(code));
	}

	/** A JSON body built from maps, lists and plain values (see Json). */
	public static Reply json(Object value) {
		return new Reply(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
	}

	/** {"l": login, "p": password}, the credentials the app stores after sign-up or login; kept out of the log. */
	public static Reply credentials(String login, String password) {
		Map<String, Object> value = Json.object();
		value.put("l", login);
		value.put("p", password);
		return new Reply(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8), false);
	}

	public static Reply status(int httpStatus, String text) {
		return new Reply(httpStatus, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** Adds a response header; returns this. */
	public Reply header(String name, String value) {
		headers.put(name, value);
		return this;
	}

	public String bodyText() {
		return new String(body, StandardCharsets.UTF_8);
	}
}
