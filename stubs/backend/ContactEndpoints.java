/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): contacts, avatars, block list and the profile
 * upload, as the app's contacts area sends and reads them.
 * /search.ashx (SearchRequestThread): one of q (any part of a name, user name, e-mail or number), em (e-mail),
 *   pn (number), un (user name). [{"l","fn","ln","em","un","os","pn","co","ci","ts","fe"}] of the usable accounts
 *   that match ("fe" "1" when the user has an avatar; e-mail and number only when the user shares the number).
 * /contacts.ashx (ContactUploadHttpAction, ContactDeltaHttpAction): l, p and
 *   sm=full, cl=[{"id","name","numbers":[{"number","mark","os"}],"emails":[{"email","mark","os"}]}]: the upload is
 *   kept and its id answered; sm=check, cl=<id>: {"add":{"phones":[{"id","n","l"}],"emails":[{"id","e","l"}]},
 *   "del":{...}} — the numbers and e-mails of the upload that belong to accounts but are not yet marked as the app's
 *   (mark 0; add, "l" the login, "id" the contact's id) and those marked that no longer belong to one (del);
 *   "{}" when nothing changed; 404 unknown upload id;
 *   400 wrong login or password.
 * /avatar.ashx (AvatarAction, AvatarManager; multipart or form): l, p, a=add (av = the JPEG as Base64) | del |
 *   get (av = the login whose avatar is asked; the Base64 text, 404 when none) | check (the time of the own avatar's
 *   last change in ms, 0 when none). add and del answer "200".
 * /avatar/video/<key>, /groupchat/<number>/video are not kept here (404: no video profile stored).
 * /block.ashx (BlockAction): l, p, a=get|add|del, n=number. {"in":["number",...]} after the change.
 * /username.ashx (MyProfileActivity.checkUsername): l, p, un. 200 set | 408 taken | 405 not a valid user name.
 * /pd.ashx (ProfileUploadAction): l, p, fn, ln, em, co, ci, sx, tz, bd (yyyy-MM-dd or "NULL"), sp. "200" | 400.
 *   EmailUpdateRequest sends l, p, em alone: the fields not sent keep their values.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContactEndpoints implements EndpointGroup {

	/** What this group keeps per account, under the State's lock. */
	public static final class ContactData {
		/** Base64 JPEG of the avatar, or null. */
		public String avatar;
		public long avatarChanged;
		public final Set<String> blocked = new LinkedHashSet<>();
		/** The uploads of the address book, by id. */
		public final Map<String, List<Map<String, Object>>> uploads = new LinkedHashMap<>();
	}

	private final State state;
	private final Map<String, ContactData> data = new HashMap<>();
	private int nextUpload = 1;

	public ContactEndpoints(State state) {
		this.state = state;
	}

	@Override
	public void register(Routes routes) {
		routes.add("/search.ashx", this::search);
		routes.add("/contacts.ashx", this::contacts);
		routes.add("/avatar.ashx", this::avatar);
		routes.add("/block.ashx", this::block);
		routes.add("/username.ashx", this::username);
		routes.add("/pd.ashx", this::profileUpload);
	}

	/** The kept data of an account (made on first use); call with the State's lock held. */
	public ContactData dataOf(Account account) {
		return data.computeIfAbsent(account.login, login -> new ContactData());
	}

	Reply search(Request request) {
		synchronized (state) {
			String type = null;
			for (String name : new String[] {"q", "em", "pn", "un"}) {
				if (!request.text(name).isEmpty()) {
					type = name;
					break;
				}
			}
			List<Object> found = new ArrayList<>();
			if (type == null) {
				return Reply.json(found);
			}
			String query = request.text(type).toLowerCase(Locale.ROOT);
			String digits = State.digits(query);
			for (Account account : state.getAccounts()) {
				if (!account.usable() || !matches(account, type, query, digits)) {
					continue;
				}
				ContactData kept = data.get(account.login);
				Map<String, Object> user = Json.object();
				user.put("l", account.login);
				user.put("fn", account.firstName);
				user.put("ln", account.lastName);
				user.put("em", account.sharePhone ? account.email : "");
				user.put("un", account.username);
				user.put("os", "and");
				user.put("pn", account.sharePhone || "pn".equals(type) ? account.number : "");
				user.put("co", account.countryIso);
				user.put("ci", account.city);
				user.put("ts", String.valueOf(account.timeZone));
				user.put("fe", kept != null && kept.avatar != null ? "1" : "0");
				found.add(user);
			}
			return Reply.json(found);
		}
	}

	private static boolean matches(Account account, String type, String query, String digits) {
		switch (type) {
			case "em":
				return !account.email.isEmpty() && account.email.equalsIgnoreCase(query);
			case "pn":
				return !digits.isEmpty() && !account.number.isEmpty()
						&& (account.number.equals(digits) || account.number.endsWith(digits));
			case "un":
				return account.username.equalsIgnoreCase(query) || account.login.equalsIgnoreCase(query);
			default:
				String name = (account.firstName + " " + account.lastName + " " + account.username + " "
						+ account.displayName).toLowerCase(Locale.ROOT);
				return name.contains(query) || account.email.equalsIgnoreCase(query)
						|| (digits.length() >= 3 && account.number.contains(digits));
		}
	}

	Reply contacts(Request request) {
		synchronized (state) {
			Account me = authenticate(request);
			if (me == null) {
				return Reply.code(400);
			}
			ContactData mine = dataOf(me);
			String mode = request.text("sm");
			String cl = request.text("cl");
			if ("check".equals(mode)) {
				List<Map<String, Object>> upload = mine.uploads.get(cl);
				if (upload == null) {
					return Reply.code(404);
				}
				return delta(me, mine, upload);
			}
			List<Object> list;
			try {
				list = asList(GroupChatEndpoints.JsonReader.parse(cl.isEmpty() ? "[]" : cl));
			} catch (RuntimeException e) {
				return Reply.code(401);
			}
			List<Map<String, Object>> contacts = new ArrayList<>();
			for (Object item : list) {
				if (item instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> contact = (Map<String, Object>) item;
					contacts.add(contact);
				}
			}
			String id = me.login + "-" + (nextUpload++);
			mine.uploads.put(id, contacts);
			state.log("contacts of " + me.login + ": " + contacts.size() + " uploaded as " + id);
			return Reply.text(id);
		}
	}

	private Reply delta(Account me, ContactData mine, List<Map<String, Object>> upload) {
		List<Object> addPhones = new ArrayList<>();
		List<Object> addEmails = new ArrayList<>();
		List<Object> delPhones = new ArrayList<>();
		List<Object> delEmails = new ArrayList<>();
		for (Map<String, Object> contact : upload) {
			Object id = contact.get("id");
			for (Object n : asList(contact.get("numbers"))) {
				Map<?, ?> item = (Map<?, ?>) n;
				String number = State.digits(String.valueOf(item.get("number")));
				Account account = number.isEmpty() ? null : state.findByNumber(number);
				boolean user = account != null && account != me && account.usable();
				boolean marked = "1".equals(String.valueOf(item.get("mark")));
				if (user != marked) {
					Map<String, Object> phone = Json.object();
					phone.put("id", id);
					phone.put("n", number);
					phone.put("l", user ? account.login : "");
					(user ? addPhones : delPhones).add(phone);
				}
			}
			for (Object e : asList(contact.get("emails"))) {
				Map<?, ?> item = (Map<?, ?>) e;
				String email = String.valueOf(item.get("email")).trim();
				Account account = findByEmail(email);
				boolean user = account != null && account != me && account.usable();
				boolean marked = "1".equals(String.valueOf(item.get("mark")));
				if (user != marked) {
					Map<String, Object> mail = Json.object();
					mail.put("id", id);
					mail.put("e", email);
					mail.put("l", user ? account.login : "");
					(user ? addEmails : delEmails).add(mail);
				}
			}
		}
		if (addPhones.isEmpty() && addEmails.isEmpty() && delPhones.isEmpty() && delEmails.isEmpty()) {
			return Reply.text("{}");
		}
		Map<String, Object> add = Json.object();
		add.put("phones", addPhones);
		add.put("emails", addEmails);
		Map<String, Object> del = Json.object();
		del.put("phones", delPhones);
		del.put("emails", delEmails);
		Map<String, Object> reply = Json.object();
		reply.put("add", add);
		reply.put("del", del);
		return Reply.json(reply);
	}

	private Account findByEmail(String email) {
		if (email.isEmpty()) {
			return null;
		}
		for (Account account : state.getAccounts()) {
			if (account.email.equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	Reply avatar(Request request) {
		Map<String, String> form = form(request);
		synchronized (state) {
			Account me = state.authenticate(form.getOrDefault("l", ""), form.getOrDefault("p", ""));
			if (me == null) {
				return Reply.code(400);
			}
			ContactData mine = dataOf(me);
			String av = form.getOrDefault("av", "").trim();
			switch (form.getOrDefault("a", "")) {
				case "add":
					if (av.isEmpty()) {
						return Reply.code(400);
					}
					mine.avatar = av;
					mine.avatarChanged = state.now();
					return Reply.code(200);
				case "del":
					mine.avatar = null;
					mine.avatarChanged = state.now();
					return Reply.code(200);
				case "check":
					return Reply.text(String.valueOf(mine.avatar == null ? 0 : mine.avatarChanged));
				case "get":
					Account subject = av.isEmpty() ? me : state.findByLogin(av);
					if (subject == null && !av.isEmpty()) {
						subject = state.findByNumber(State.digits(av));
					}
					ContactData theirs = subject == null ? null : data.get(subject.login);
					if (theirs == null || theirs.avatar == null) {
						return Reply.status(404, "");
					}
					return Reply.text(theirs.avatar);
				default:
					return Reply.code(400);
			}
		}
	}

	Reply block(Request request) {
		synchronized (state) {
			Account me = authenticate(request);
			if (me == null) {
				return Reply.code(400);
			}
			ContactData mine = dataOf(me);
			String number = State.digits(request.text("n"));
			switch (request.text("a")) {
				case "add":
					if (number.isEmpty()) {
						return Reply.code(400);
					}
					mine.blocked.add(number);
					break;
				case "del":
					mine.blocked.remove(number);
					break;
				case "get":
					break;
				default:
					return Reply.code(400);
			}
			Map<String, Object> reply = Json.object();
			reply.put("in", new ArrayList<Object>(mine.blocked));
			return Reply.json(reply);
		}
	}

	/** Whether owner has blocked the number (digits only). */
	public boolean isBlocked(String ownerLogin, String number) {
		synchronized (state) {
			ContactData kept = data.get(ownerLogin);
			return kept != null && kept.blocked.contains(State.digits(number));
		}
	}

	Reply username(Request request) {
		synchronized (state) {
			Account me = authenticate(request);
			if (me == null) {
				return Reply.status(405, "405");
			}
			String wanted = request.text("un");
			if (!wanted.matches("[A-Za-z][A-Za-z0-9._-]{2,31}")) {
				return Reply.status(405, "405");
			}
			for (Account account : state.getAccounts()) {
				if (account != me && (account.username.equalsIgnoreCase(wanted) || account.login.equalsIgnoreCase(wanted))) {
					return Reply.status(408, "408");
				}
			}
			me.username = wanted;
			return Reply.code(200);
		}
	}

	Reply profileUpload(Request request) {
		synchronized (state) {
			Account me = authenticate(request);
			if (me == null) {
				return Reply.code(400);
			}
			me.firstName = value(request, "fn", me.firstName);
			me.lastName = value(request, "ln", me.lastName);
			if (request.param("em") != null) {
				me.email = value(request, "em", me.email);
			}
			me.countryIso = value(request, "co", me.countryIso);
			me.city = value(request, "ci", me.city);
			me.sex = value(request, "sx", me.sex);
			try {
				me.timeZone = Integer.parseInt(value(request, "tz", String.valueOf(me.timeZone)));
			} catch (NumberFormatException e) {
				return Reply.code(400);
			}
			String birthday = request.text("bd");
			if ("NULL".equals(birthday)) {
				me.birthday = "";
			} else if (birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
				me.birthday = birthday;
			}
			if (request.param("sp") != null) {
				me.sharePhone = "1".equals(request.text("sp"));
			}
			return Reply.code(200);
		}
	}

	/** The sent value; "NULL" (the app's word for none) and an absent value give "" or the old value. */
	private static String value(Request request, String name, String old) {
		String sent = request.param(name);
		if (sent == null) {
			return old;
		}
		sent = sent.trim();
		return "NULL".equals(sent) ? "" : sent;
	}

	private Account authenticate(Request request) {
		return state.authenticate(request.text("l"), request.text("p"));
	}

	@SuppressWarnings("unchecked")
	private static List<Object> asList(Object value) {
		return value instanceof List ? (List<Object>) value : new ArrayList<>();
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	/** The fields of a multipart/form-data body, or the request's form fields. */
	static Map<String, String> form(Request request) {
		String type = request.headers.getFirst("Content-Type");
		Matcher boundary = type == null ? null : BOUNDARY.matcher(type);
		if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/") || !boundary.find()) {
			return request.params();
		}
		Map<String, String> fields = new LinkedHashMap<>(request.params());
		String body = new String(request.body, StandardCharsets.UTF_8);
		for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			Matcher name = PART_NAME.matcher(part.substring(0, split));
			if (!name.find()) {
				continue;
			}
			String value = part.substring(split + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			fields.put(name.group(1), value);
		}
		return fields;
	}
}
