/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): group chats, as chat.http.action and the
 * group screens send and read them. Every request carries Basic login:password; a wrong one gets "401".
 *
 * POST /gch.ashx, form gm=<action>&pm=<JSON>:
 *   addGroup {gs: subject, dn, gm: [login | {"l": login, "dn": name}]} -> {"mid", "id"}: the caller owns the group
 *     and is its admin; the others are invited (state "w") until they join.
 *   getGroup {id} -> {"gs", "go": owner, "ts": picture id, "at": created (yyyy-MM-dd'T'HH:mm:ss), "ae": 0,
 *     "vt": "-1", "gm": [{"l", "dn", "ts", "s": j|w|l|d, "a": admin}], "gg": []} | 444 no such group | 403 never a
 *     member.
 *   sendMessage {id, dn, mb, mid: true} -> {"mid"} (joined members only, else 403).
 *   confMessage / readMessage {id, dn, mid: message number} -> "200", the caller's delivery / read receipt | 404.
 *   getMessageInfo {id, mid} -> [{"l", "dn", "cf": delivered, "rd": read}] for every other recipient, dates as
 *     above or "" | 404.
 *   joinGroup / leaveGroup / delAvatar {id, dn, mid: true} -> {"mid"}.
 *   setGroupSubject {id, dn, gs, mid: true} -> {"mid"}; addMember {id, dn, gm: [logins], mid: true} -> {"mid"}
 *     (joined members); delMember / addAdmin / delAdmin {id, dn, gm: [logins] or its text "[a, b]", mid: true} ->
 *     {"mid"} (admins only).
 *   Each change is kept as a notification message of the group (its subtype as the app numbers them), under the
 *   "mid" returned. Unknown group: 444; refused: 403; bad request: 400.
 * The group call, REST with the group in the path and in a "groupId" header:
 *   GET /groupchat/{id}/conference/status -> {"gm": [{"l", "a": on the call with audio, "v": with video,
 *     "status": 1 on the call, 2 being called, 0 not}] for every member of the group, "gg": []}.
 *   POST /groupchat/{id}/conference/invite {"gm": [{"l": login}]} -> the caller joins the call and the logins are
 *     called; {"gm": [{"l", "pid"}], "gg": []} for every leg.
 *   PUT /groupchat/{id}/conference/invite [{"pid"}] -> "200": those legs are hung up.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GroupChatEndpoints implements EndpointGroup {

	private final State state;

	public GroupChatEndpoints(State state) {
		this.state = state;
	}

	@Override
	public void register(Routes routes) {
		routes.add("/gch.ashx", this::action);
		routes.addPrefix("/groupchat/", this::conference);
	}

	private Account caller(Request request) {
		String[] auth = request.basicAuth();
		return auth == null ? null : state.authenticate(auth[0], auth[1]);
	}

	static String date(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		return format.format(new Date(millis));
	}

	Reply action(Request request) {
		synchronized (state) {
			Account account = caller(request);
			if (account == null) {
				return Reply.code(401);
			}
			Object parsed;
			try {
				parsed = JsonReader.parse(request.text("pm"));
			} catch (IllegalArgumentException e) {
				return Reply.code(400);
			}
			if (!(parsed instanceof Map)) {
				return Reply.code(400);
			}
			Map<String, Object> pm = (Map<String, Object>) parsed;
			String action = request.text("gm");
			state.log("gch " + action + " by " + account.login + ": " + request.text("pm"));
			if ("addGroup".equals(action)) {
				return addGroup(account, pm);
			}
			GroupChats.Group group = state.groupChats.find(number(pm.get("id")));
			if (group == null) {
				return Reply.code(444);
			}
			String login = account.login;
			String name = pm.get("dn") instanceof String ? (String) pm.get("dn") : account.displayName;
			long now = state.now();
			switch (action) {
			case "getGroup":
				if (group.member(login) == null) {
					return Reply.code(403);
				}
				return Reply.json(groupJson(group));
			case "sendMessage": {
				if (!group.isJoined(login) || !(pm.get("mb") instanceof String)) {
					return Reply.code(403);
				}
				return mid(group.add(login, name, 0, (String) pm.get("mb"), Collections.emptyList(), now));
			}
			case "confMessage":
			case "readMessage": {
				GroupChats.Message message = group.message(number(pm.get("mid")));
				if (message == null || !group.recipients().contains(login)) {
					return Reply.code(404);
				}
				message.deliveredTo.putIfAbsent(login, now);
				if ("readMessage".equals(action)) {
					message.readBy.putIfAbsent(login, now);
				}
				return Reply.text("200");
			}
			case "getMessageInfo": {
				GroupChats.Message message = group.message(number(pm.get("mid")));
				if (message == null || group.member(login) == null) {
					return Reply.code(404);
				}
				List<Object> receipts = new ArrayList<>();
				for (String recipient : group.recipients()) {
					if (recipient.equals(message.from)) {
						continue;
					}
					Map<String, Object> receipt = Json.object();
					receipt.put("l", recipient);
					receipt.put("dn", group.member(recipient).displayName);
					Long delivered = message.deliveredTo.get(recipient);
					Long read = message.readBy.get(recipient);
					receipt.put("cf", delivered == null ? "" : date(delivered));
					receipt.put("rd", read == null ? "" : date(read));
					receipts.add(receipt);
				}
				return Reply.json(receipts);
			}
			case "joinGroup": {
				GroupChats.Member member = group.member(login);
				if (member == null || GroupChats.DELETED.equals(member.status)) {
					return Reply.code(403);
				}
				member.status = GroupChats.JOINED;
				member.displayName = name;
				return mid(group.add(login, name, GroupChats.JOIN_GROUP, "", List.of(login), now));
			}
			case "leaveGroup": {
				if (!group.isJoined(login)) {
					return Reply.code(403);
				}
				GroupChats.Member member = group.member(login);
				member.status = GroupChats.LEFT;
				member.admin = false;
				return mid(group.add(login, name, GroupChats.LEAVE_GROUP, "", List.of(login), now));
			}
			case "delAvatar":
				if (!group.isJoined(login)) {
					return Reply.code(403);
				}
				group.pictureId = "";
				return mid(group.add(login, name, GroupChats.PHOTO_CHANGE, "", Collections.emptyList(), now));
			case "setGroupSubject": {
				Object subject = pm.get("gs");
				if (!group.isJoined(login) || !(subject instanceof String) || ((String) subject).trim().isEmpty()) {
					return Reply.code(403);
				}
				group.subject = ((String) subject).trim();
				return mid(group.add(login, name, GroupChats.SUBJECT_CHANGE, group.subject, Collections.emptyList(), now));
			}
			case "addMember": {
				if (!group.isJoined(login)) {
					return Reply.code(403);
				}
				List<String> added = new ArrayList<>();
				for (Object item : list(pm.get("gm"))) {
					String[] member = member(item);
					if (member == null) {
						return Reply.code(400);
					}
					GroupChats.Member existing = group.member(member[0]);
					if (existing == null) {
						group.members.put(member[0], new GroupChats.Member(member[0], memberName(member), GroupChats.WAITING));
					} else if (!existing.joined()) {
						existing.status = GroupChats.WAITING;
					}
					added.add(member[0]);
				}
				return mid(group.add(login, name, GroupChats.ADD_MEMBER, "", added, now));
			}
			case "delMember":
			case "addAdmin":
			case "delAdmin": {
				if (!group.isAdmin(login)) {
					return Reply.code(403);
				}
				List<String> logins = new ArrayList<>();
				for (Object item : list(pm.get("gm"))) {
					String[] member = member(item);
					GroupChats.Member target = member == null ? null : group.member(member[0]);
					if (target == null) {
						return Reply.code(404);
					}
					if ("delMember".equals(action)) {
						target.status = GroupChats.DELETED;
						target.admin = false;
					} else {
						if (!target.joined()) {
							return Reply.code(403);
						}
						target.admin = "addAdmin".equals(action);
					}
					logins.add(target.login);
				}
				int subtype = "delMember".equals(action) ? GroupChats.DEL_MEMBER
						: "addAdmin".equals(action) ? GroupChats.ADD_ADMINS : GroupChats.DEL_ADMINS;
				return mid(group.add(login, name, subtype, "", logins, now));
			}
			default:
				return Reply.code(400);
			}
		}
	}

	private Reply addGroup(Account account, Map<String, Object> pm) {
		Object subject = pm.get("gs");
		if (!(subject instanceof String) || ((String) subject).trim().isEmpty()) {
			return Reply.code(400);
		}
		String name = pm.get("dn") instanceof String ? (String) pm.get("dn") : account.displayName;
		long now = state.now();
		GroupChats.Group group = state.groupChats.create(((String) subject).trim(), account.login, name, now);
		List<String> invited = new ArrayList<>();
		for (Object item : list(pm.get("gm"))) {
			String[] member = member(item);
			if (member == null) {
				return Reply.code(400);
			}
			if (!member[0].equals(account.login) && group.member(member[0]) == null) {
				group.members.put(member[0], new GroupChats.Member(member[0], memberName(member), GroupChats.WAITING));
				invited.add(member[0]);
			}
		}
		GroupChats.Message created = group.add(account.login, name, GroupChats.NEW_GROUP, group.subject, invited, now);
		Map<String, Object> reply = Json.object();
		reply.put("mid", String.valueOf(created.mid));
		reply.put("id", String.valueOf(group.id));
		return Reply.json(reply);
	}

	/** The member's display name: the one sent, else the account's, else the login. */
	private String memberName(String[] member) {
		if (member[1] != null && !member[1].isEmpty()) {
			return member[1];
		}
		Account account = state.findByLogin(member[0]);
		return account != null && account.displayName != null ? account.displayName : member[0];
	}

	private static Reply mid(GroupChats.Message message) {
		Map<String, Object> reply = Json.object();
		reply.put("mid", String.valueOf(message.mid));
		return Reply.json(reply);
	}

	static Map<String, Object> groupJson(GroupChats.Group group) {
		List<Object> members = new ArrayList<>();
		for (GroupChats.Member member : group.members.values()) {
			Map<String, Object> item = Json.object();
			item.put("l", member.login);
			item.put("dn", member.displayName);
			item.put("ts", "");
			item.put("s", member.status);
			item.put("a", member.admin);
			members.add(item);
		}
		Map<String, Object> reply = Json.object();
		reply.put("gs", group.subject);
		reply.put("go", group.owner);
		reply.put("ts", group.pictureId);
		reply.put("at", date(group.createdAt));
		reply.put("ae", 0);
		reply.put("vt", "-1");
		reply.put("gm", members);
		reply.put("gg", new ArrayList<>());
		return reply;
	}

	Reply conference(Request request) {
		synchronized (state) {
			Account account = caller(request);
			if (account == null) {
				return Reply.code(401);
			}
			// /groupchat/{id}/conference/{status|invite}
			String[] parts = request.path.split("/");
			if (parts.length != 5 || !"conference".equals(parts[3])) {
				return Reply.status(404, "no such path");
			}
			GroupChats.Group group;
			try {
				group = state.groupChats.find(Long.parseLong(parts[2]));
			} catch (NumberFormatException e) {
				return Reply.code(400);
			}
			if (group == null) {
				return Reply.code(444);
			}
			if (!group.isJoined(account.login)) {
				return Reply.code(403);
			}
			String body = new String(request.body, StandardCharsets.UTF_8);
			if ("status".equals(parts[4]) && "GET".equals(request.method)) {
				List<Object> members = new ArrayList<>();
				for (GroupChats.Member member : group.members.values()) {
					GroupChats.CallLeg leg = group.call.get(member.login);
					Map<String, Object> item = Json.object();
					item.put("l", member.login);
					item.put("a", leg != null && leg.connected ? 1 : 0);
					item.put("v", leg != null && leg.connected && leg.video ? 1 : 0);
					item.put("status", leg == null ? 0 : leg.connected ? 1 : 2);
					members.add(item);
				}
				return Reply.json(legs(members));
			}
			if ("invite".equals(parts[4]) && "POST".equals(request.method)) {
				Object parsed;
				try {
					parsed = JsonReader.parse(body);
				} catch (IllegalArgumentException e) {
					return Reply.code(400);
				}
				if (!(parsed instanceof Map)) {
					return Reply.code(400);
				}
				GroupChats.CallLeg own = group.call.get(account.login);
				if (own == null) {
					own = new GroupChats.CallLeg(account.login, state.groupChats.newPid());
					group.call.put(account.login, own);
				}
				own.connected = true;
				for (Object item : list(((Map<String, Object>) parsed).get("gm"))) {
					String[] member = member(item);
					if (member == null || !group.isJoined(member[0])) {
						continue;
					}
					if (!group.call.containsKey(member[0])) {
						group.call.put(member[0], new GroupChats.CallLeg(member[0], state.groupChats.newPid()));
					}
				}
				List<Object> members = new ArrayList<>();
				for (GroupChats.CallLeg leg : group.call.values()) {
					Map<String, Object> item = Json.object();
					item.put("l", leg.login);
					item.put("pid", leg.pid);
					members.add(item);
				}
				return Reply.json(legs(members));
			}
			if ("invite".equals(parts[4]) && "PUT".equals(request.method)) {
				Object parsed;
				try {
					parsed = JsonReader.parse(body);
				} catch (IllegalArgumentException e) {
					return Reply.code(400);
				}
				for (Object item : list(parsed)) {
					Object pid = item instanceof Map ? ((Map<?, ?>) item).get("pid") : null;
					group.call.values().removeIf(leg -> leg.pid.equals(pid));
				}
				return Reply.text("200");
			}
			return Reply.status(405, "method not allowed");
		}
	}

	private static Map<String, Object> legs(List<Object> members) {
		Map<String, Object> reply = Json.object();
		reply.put("gm", members);
		reply.put("gg", new ArrayList<>());
		return reply;
	}

	/**
	 * The items of a list value. delMember, addAdmin and delAdmin put the app's List of logins into
	 * the JSON as it is, which arrives as its text form "[a, b]"; that is read as the logins a and b.
	 */
	private static List<Object> list(Object value) {
		if (value instanceof List) {
			return (List<Object>) value;
		}
		if (value instanceof String) {
			String text = ((String) value).trim();
			if (text.startsWith("[") && text.endsWith("]")) {
				List<Object> items = new ArrayList<>();
				for (String item : text.substring(1, text.length() - 1).split(",")) {
					if (!item.trim().isEmpty()) {
						items.add(item.trim());
					}
				}
				return items;
			}
		}
		return Collections.emptyList();
	}

	/** {login, display name or null} of a member item: a login text or {"l": login, "dn": name}. */
	private static String[] member(Object item) {
		if (item instanceof String && !((String) item).trim().isEmpty()) {
			return new String[] { ((String) item).trim(), null };
		}
		if (item instanceof Map && ((Map<?, ?>) item).get("l") instanceof String) {
			Object name = ((Map<?, ?>) item).get("dn");
			return new String[] { (String) ((Map<?, ?>) item).get("l"), name instanceof String ? (String) name : null };
		}
		return null;
	}

	private static long number(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				return Long.parseLong(((String) value).trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}

	/** A small JSON reader: objects become ordered maps, arrays lists, numbers Long or Double. */
	static final class JsonReader {
		private final String text;
		private int pos;

		private JsonReader(String text) {
			this.text = text;
		}

		static Object parse(String text) {
			JsonReader reader = new JsonReader(text == null ? "" : text);
			Object value = reader.value();
			reader.skipSpace();
			if (reader.pos != reader.text.length()) {
				throw new IllegalArgumentException("trailing text at " + reader.pos);
			}
			return value;
		}

		private void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		private IllegalArgumentException error() {
			return new IllegalArgumentException("bad JSON at " + pos);
		}

		private Object value() {
			skipSpace();
			if (pos >= text.length()) {
				throw error();
			}
			char c = text.charAt(pos);
			if (c == '{') {
				pos++;
				Map<String, Object> map = new LinkedHashMap<>();
				skipSpace();
				if (pos < text.length() && text.charAt(pos) == '}') {
					pos++;
					return map;
				}
				while (true) {
					skipSpace();
					if (pos >= text.length() || text.charAt(pos) != '"') {
						throw error();
					}
					String key = string();
					skipSpace();
					expect(':');
					map.put(key, value());
					skipSpace();
					if (pos < text.length() && text.charAt(pos) == ',') {
						pos++;
						continue;
					}
					expect('}');
					return map;
				}
			}
			if (c == '[') {
				pos++;
				List<Object> list = new ArrayList<>();
				skipSpace();
				if (pos < text.length() && text.charAt(pos) == ']') {
					pos++;
					return list;
				}
				while (true) {
					list.add(value());
					skipSpace();
					if (pos < text.length() && text.charAt(pos) == ',') {
						pos++;
						continue;
					}
					expect(']');
					return list;
				}
			}
			if (c == '"') {
				return string();
			}
			if (text.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (text.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (text.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			int start = pos;
			while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
				pos++;
			}
			String number = text.substring(start, pos);
			if (number.isEmpty()) {
				throw error();
			}
			try {
				return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
			} catch (NumberFormatException e) {
				throw error();
			}
		}

		private void expect(char c) {
			skipSpace();
			if (pos >= text.length() || text.charAt(pos) != c) {
				throw error();
			}
			pos++;
		}

		private String string() {
			pos++;
			StringBuilder out = new StringBuilder();
			while (pos < text.length()) {
				char c = text.charAt(pos++);
				if (c == '"') {
					return out.toString();
				}
				if (c != '\\') {
					out.append(c);
					continue;
				}
				if (pos >= text.length()) {
					break;
				}
				char e = text.charAt(pos++);
				switch (e) {
				case 'n': out.append('\n'); break;
				case 't': out.append('\t'); break;
				case 'r': out.append('\r'); break;
				case 'b': out.append('\b'); break;
				case 'f': out.append('\f'); break;
				case 'u':
					if (pos + 4 > text.length()) {
						throw error();
					}
					out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default: out.append(e);
				}
			}
			throw error();
		}
	}
}
