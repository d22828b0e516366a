/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): the chat endpoints, answered from the
 * message history (State.chats, ChatHistory) and the attachments kept here.
 *  - POST /ch.ashx cm=getList [pm={"n": peer}]: the account's events, newest first, as the JSON array the app's
 *    parsers read ({"id","rs","sdt","t","st","n","dn","d","ts","c","cid","new","del","star","s"}), a range of them
 *    by the "Range: records=a-b" header (Content-Range "records a-b/total" tells the total); Last-Modified and
 *    X-Threads-Last-Modified give the times to send back; If-Modified-Since at or after the last change, or an empty
 *    history, gives 304.
 *    cm=setRead pm={"id":[...]}: marks those events read ("200").
 *  - POST /v2/history/events/flags {"d":{"ids"},"s":{"ids"},"us":{"ids"},"a":{"thl","thg"},"ua":{"thl","thg"}}:
 *    deleted (d), starred (s) and unstarred (us) events; archived (a) and unarchived (ua) threads.
 *  - GET /v2/history/events/flags/threads: the archived flags of the account's threads [{"thl"|"thg","fa"}].
 *  - POST /history cm=getMessageInfo pm={"mid","rs"}: sent, delivered and read time of a sent message {"st","cf","rd"}.
 *  - POST /attachment/ (multipart r, datafile, thumbnail): keeps the file, answers its id; GET /attachment/{id} and
 *    /attachment/thumbnail/{id} give it back; PUT /attachment/{id} (r) adds recipients; POST /download.ashx
 *    (multipart id, l, w, h) gives the thumbnail when w and h are sent, the file otherwise.
 * The account is the Basic Authorization user (whose password must match), or "l" for /download.ashx.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ChatEndpoints implements EndpointGroup {

	/** A stored attachment. */
	static final class Attachment {
		final String id;
		final String owner;
		final String contentType;
		final byte[] data;
		final byte[] thumbnail;
		final List<String> recipients = new ArrayList<>();

		Attachment(String id, String owner, String contentType, byte[] data, byte[] thumbnail) {
			this.id = id;
			this.owner = owner;
			this.contentType = contentType;
			this.data = data;
			this.thumbnail = thumbnail;
		}
	}

	private final State state;
	private final Map<String, Attachment> attachments = new HashMap<>();
	private int nextAttachment = 1000;

	public ChatEndpoints(State state) {
		this.state = state;
	}

	@Override
	public void register(Routes routes) {
		routes.add("/ch.ashx", this::chat);
		routes.add("/v2/history/events/flags", this::flags);
		routes.add("/v2/history/events/flags/threads", this::threads);
		routes.add("/history", this::history);
		routes.add("/download.ashx", this::download);
		routes.add("/attachment", this::attachment);
		routes.addPrefix("/attachment/", this::attachment);
	}

	private Account account(Request request) {
		String[] auth = request.basicAuth();
		return auth == null ? null : state.authenticate(auth[0], auth[1]);
	}

	private long now() {
		return state.clock.getAsLong();
	}

	Reply chat(Request request) {
		Account account = account(request);
		if (account == null) {
			return Reply.status(401, "unauthorized");
		}
		String command = request.text("cm");
		JSONObject pm = parse(request.param("pm"));
		ChatHistory history = state.chats;
		if ("setRead".equals(command)) {
			List<Integer> ids = new ArrayList<>();
			JSONArray array = pm.optJSONArray("id");
			for (int i = 0; array != null && i < array.length(); i++) {
				ids.add(array.optInt(i));
			}
			history.setRead(account.login, ids, now());
			return Reply.code(200);
		}
		if (!"getList".equals(command)) {
			return Reply.code(400);
		}
		long modified = history.lastModified(account.login);
		String since = request.headers.getFirst("If-Modified-Since");
		// nothing new (or no history at all): the app keeps what it has
		if (modified == 0 || (since != null && isNumber(since) && Long.parseLong(since) >= modified)) {
			return Reply.status(304, "");
		}
		String peer = pm.optString("n", null);
		List<ChatHistory.Event> events = history.list(account.login, peer);
		if (events.isEmpty()) {
			return Reply.status(304, "");
		}
		int total = events.size();
		int start = 0;
		int end = total;
		String range = request.headers.getFirst("Range");
		if (range != null && range.startsWith("records=") && range.indexOf('-') > 0) {
			String[] bounds = range.substring(8).split("-");
			start = Math.max(0, Math.min(total, Integer.parseInt(bounds[0].trim())));
			end = Math.max(start, Math.min(total, Integer.parseInt(bounds[1].trim())));
		}
		List<Object> list = new ArrayList<>();
		for (ChatHistory.Event event : events.subList(start, end)) {
			list.add(toJson(event));
		}
		return Reply.json(list)
				.header("Content-Range", "records " + start + "-" + end + "/" + total)
				.header("Last-Modified", Long.toString(Math.max(modified, 1)))
				.header("X-Threads-Last-Modified", Long.toString(Math.max(history.threadsModified(account.login), 1)));
	}

	private Map<String, Object> toJson(ChatHistory.Event event) {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", event.id);
		json.put("rs", event.confirmationId);
		json.put("sdt", ChatHistory.format(event.modified));
		json.put("t", event.type);
		json.put("st", event.subtype);
		json.put("n", event.peer);
		Account peer = state.findByLogin(event.peer);
		if (peer != null && peer.displayName != null) {
			json.put("dn", peer.displayName);
		}
		json.put("d", event.direction);
		json.put("ts", event.timestamp);
		json.put("c", event.content);
		json.put("cid", event.confirmationId);
		json.put("new", event.unread ? 1 : 0);
		json.put("del", event.deleted ? 1 : 0);
		json.put("star", event.starred ? 1 : 0);
		json.put("s", event.status);
		return json;
	}

	Reply flags(Request request) {
		Account account = account(request);
		if (account == null) {
			return Reply.status(401, "unauthorized");
		}
		JSONObject body = parse(new String(request.body, StandardCharsets.UTF_8));
		ChatHistory history = state.chats;
		history.delete(account.login, ids(body.optJSONObject("d")), now());
		history.setStarred(account.login, ids(body.optJSONObject("s")), true, now());
		history.setStarred(account.login, ids(body.optJSONObject("us")), false, now());
		archive(account.login, body.optJSONObject("a"), true);
		archive(account.login, body.optJSONObject("ua"), false);
		return Reply.code(200);
	}

	private void archive(String owner, JSONObject threads, boolean archived) {
		if (threads == null) {
			return;
		}
		JSONArray chats = threads.optJSONArray("thl");
		for (int i = 0; chats != null && i < chats.length(); i++) {
			state.chats.setArchived(owner, chats.optString(i), 3, archived, now());
		}
		JSONArray groups = threads.optJSONArray("thg");
		for (int i = 0; groups != null && i < groups.length(); i++) {
			state.chats.setArchived(owner, groups.optString(i), 4, archived, now());
		}
	}

	private static List<Integer> ids(JSONObject part) {
		List<Integer> ids = new ArrayList<>();
		JSONArray array = part == null ? null : part.optJSONArray("ids");
		for (int i = 0; array != null && i < array.length(); i++) {
			ids.add(array.optInt(i));
		}
		return ids;
	}

	Reply threads(Request request) {
		Account account = account(request);
		if (account == null) {
			return Reply.status(401, "unauthorized");
		}
		List<Object> list = new ArrayList<>();
		for (ChatHistory.ThreadFlag flag : state.chats.threads(account.login)) {
			Map<String, Object> json = new LinkedHashMap<>();
			json.put(flag.type == 4 ? "thg" : "thl", flag.peer);
			json.put("fa", flag.archived ? 1 : 0);
			list.add(json);
		}
		return Reply.json(list);
	}

	Reply history(Request request) {
		Account account = account(request);
		if (account == null) {
			return Reply.status(401, "unauthorized");
		}
		if (!"getMessageInfo".equals(request.text("cm"))) {
			return Reply.code(400);
		}
		JSONObject pm = parse(request.param("pm"));
		ChatHistory.Event event = state.chats.findByConfirmationId(account.login, pm.optString("mid"));
		if (event == null) {
			return Reply.code(404);
		}
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("st", ChatHistory.format(event.timestamp));
		json.put("cf", event.deliveredAt > 0 ? ChatHistory.format(event.deliveredAt) : "");
		json.put("rd", event.readAt > 0 ? ChatHistory.format(event.readAt) : "");
		return Reply.json(json);
	}

	Reply attachment(Request request) {
		Account account = account(request);
		if (account == null) {
			return Reply.status(401, "unauthorized");
		}
		String rest = request.path.length() > "/attachment".length() ? request.path.substring("/attachment/".length()) : "";
		if ("POST".equals(request.method)) {
			Map<String, Part> parts = Part.parse(request);
			Part file = parts.get("datafile");
			if (file == null) {
				return Reply.code(400);
			}
			Part thumbnail = parts.get("thumbnail");
			Attachment attachment;
			synchronized (this) {
				attachment = new Attachment("att" + nextAttachment++, account.login, file.contentType, file.data,
						thumbnail != null ? thumbnail.data : null);
				attachments.put(attachment.id, attachment);
			}
			Part recipients = parts.get("r");
			if (recipients != null) {
				attachment.recipients.add(recipients.text());
			}
			state.log("attachment " + attachment.id + " (" + file.data.length + " bytes) from " + account.login);
			return Reply.text(attachment.id);
		}
		boolean thumb = rest.startsWith("thumbnail/");
		String id = thumb ? rest.substring("thumbnail/".length()) : rest;
		Attachment attachment;
		synchronized (this) {
			attachment = attachments.get(id);
		}
		if (attachment == null) {
			return Reply.status(404, "no such attachment");
		}
		if ("PUT".equals(request.method)) {
			Part recipients = Part.parse(request).get("r");
			if (recipients != null) {
				attachment.recipients.add(recipients.text());
			}
			return Reply.code(200);
		}
		byte[] data = thumb && attachment.thumbnail != null ? attachment.thumbnail : attachment.data;
		return new Reply(200, thumb ? "image/jpeg" : attachment.contentType, data);
	}

	Reply download(Request request) {
		Map<String, Part> parts = Part.parse(request);
		Part id = parts.get("id");
		Part login = parts.get("l");
		if (id == null || login == null || state.findByLogin(login.text()) == null) {
			return Reply.status(403, "forbidden");
		}
		Attachment attachment;
		synchronized (this) {
			attachment = attachments.get(id.text());
		}
		if (attachment == null) {
			return Reply.status(404, "no such attachment");
		}
		boolean sized = parts.containsKey("w") && parts.containsKey("h");
		byte[] data = sized && attachment.thumbnail != null ? attachment.thumbnail : attachment.data;
		return new Reply(200, sized ? "image/jpeg" : attachment.contentType, data);
	}

	private static boolean isNumber(String text) {
		return text.matches("[0-9]+");
	}

	private static JSONObject parse(String json) {
		try {
			return json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
		} catch (org.json.JSONException e) {
			return new JSONObject();
		}
	}

	/** One part of a multipart/form-data body. */
	static final class Part {
		final String name;
		final String contentType;
		final byte[] data;

		Part(String name, String contentType, byte[] data) {
			this.name = name;
			this.contentType = contentType;
			this.data = data;
		}

		String text() {
			return new String(data, StandardCharsets.UTF_8).trim();
		}

		/** The parts of the request's multipart body, by name. */
		static Map<String, Part> parse(Request request) {
			Map<String, Part> parts = new LinkedHashMap<>();
			String type = request.headers.getFirst("Content-Type");
			if (type == null || !type.contains("boundary=")) {
				return parts;
			}
			String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
			int semicolon = boundary.indexOf(';');
			if (semicolon >= 0) {
				boundary = boundary.substring(0, semicolon);
			}
			byte[] body = request.body;
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int position = indexOf(body, delimiter, 0);
			while (position >= 0) {
				int start = position + delimiter.length;
				if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
					break;
				}
				start += 2;
				int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int next = indexOf(body, delimiter, start);
				if (headersEnd < 0 || next < 0) {
					break;
				}
				String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
				int dataEnd = Math.max(headersEnd + 4, next - 2);
				byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, dataEnd);
				String name = null;
				String contentType = "application/octet-stream";
				for (String line : headers.split("\r\n")) {
					String lower = line.toLowerCase();
					if (lower.startsWith("content-disposition") && line.contains("name=\"")) {
						int from = line.indexOf("name=\"") + 6;
						name = line.substring(from, line.indexOf('"', from));
					} else if (lower.startsWith("content-type:")) {
						contentType = line.substring(13).trim();
					}
				}
				if (name != null) {
					parts.put(name, new Part(name, contentType, data));
				}
				position = next;
			}
			return parts;
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}
}
