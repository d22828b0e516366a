/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): writes the JSON replies. Maps become objects
 * (in their own order), lists become arrays; strings, numbers, booleans and null are written as JSON values.
 */
package backend;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {

	private Json() {
	}

	/** An ordered map to fill and hand to write. */
	public static Map<String, Object> object() {
		return new LinkedHashMap<>();
	}

	public static String write(Object value) {
		StringBuilder out = new StringBuilder();
		append(out, value);
		return out.toString();
	}

	private static void append(StringBuilder out, Object value) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof Map) {
			out.append('{');
			Iterator<? extends Map.Entry<?, ?>> entries = ((Map<?, ?>) value).entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<?, ?> entry = entries.next();
				quote(out, String.valueOf(entry.getKey()));
				out.append(':');
				append(out, entry.getValue());
				if (entries.hasNext()) {
					out.append(',');
				}
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			List<?> items = (List<?>) value;
			for (int i = 0; i < items.size(); i++) {
				if (i > 0) {
					out.append(',');
				}
				append(out, items.get(i));
			}
			out.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else {
			quote(out, value.toString());
		}
	}

	private static void quote(StringBuilder out, String text) {
		out.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '"':
				out.append("\\\"");
				break;
			case '\\':
				out.append("\\\\");
				break;
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			case '\t':
				out.append("\\t");
				break;
			default:
				if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
		}
		out.append('"');
	}
}
