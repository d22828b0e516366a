/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): the message history of the accounts, the
 * history that /ch.ashx serves (ChatEndpoints). The SIP stand-in feeds it with what it delivers (SipEndpoints): each
 * chat message an account sends is kept once for the sender (outgoing) and once for the recipient (incoming); calls
 * and group events can be added the same way. Changes of the read, deleted, starred and archived flags come back
 * from the app through the flags endpoints.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ChatHistory {

	/** One event of one account's history. */
	public static final class Event {
		public final int id;
		public final String owner;
		public final String peer;
		public final int type;
		public int subtype;
		public final int direction;
		public final long timestamp;
		public final String content;
		public final String confirmationId;
		public boolean unread;
		public boolean deleted;
		public boolean starred;
		/** 1 sent, 2 delivered, 3 read */
		public int status = 1;
		public long deliveredAt;
		public long readAt;
		public long modified;

		Event(int id, String owner, String peer, int type, int subtype, int direction, long timestamp, String content,
				String confirmationId) {
			this.id = id;
			this.owner = owner;
			this.peer = peer;
			this.type = type;
			this.subtype = subtype;
			this.direction = direction;
			this.timestamp = timestamp;
			this.content = content;
			this.confirmationId = confirmationId;
			this.modified = timestamp;
		}
	}

	/** The archived flag of one thread of one account. */
	public static final class ThreadFlag {
		public final String owner;
		public final String peer;
		public final int type;
		public boolean archived;
		public long modified;

		ThreadFlag(String owner, String peer, int type) {
			this.owner = owner;
			this.peer = peer;
			this.type = type;
		}
	}

	private final List<Event> events = new ArrayList<>();
	private final Map<String, ThreadFlag> threads = new LinkedHashMap<>();
	private int nextId = 1;
	private long clock;

	/** A strictly growing time, so that every change has its own modification time. */
	private long tick(long now) {
		clock = Math.max(now, clock + 1);
		return clock;
	}

	/**
	 * Records a chat message text (as the SIP stand-in carries it: "~[ID:cid]" and the rest) sent by from to to: an
	 * outgoing event for from, an incoming unread one for to. Receipts ("~[CONF:cid]", "~[READ:cid]") raise the status
	 * of the sent message instead. Returns the sender's event, or null for a receipt or a state message.
	 */
	public synchronized Event recordMessage(String from, String to, String text, long now) {
		if (text.startsWith("~[CONF:") || text.startsWith("~[READ:")) {
			boolean read = text.startsWith("~[READ:");
			String cid = text.substring(text.indexOf(':') + 1, Math.max(text.indexOf(']'), text.indexOf(':') + 1));
			for (Event event : events) {
				if (cid.equals(event.confirmationId) && event.direction == 0 && event.peer.equals(from)) {
					if (read) {
						event.status = 3;
						event.readAt = now;
					} else if (event.status < 2) {
						event.status = 2;
						event.deliveredAt = now;
					}
					event.modified = tick(now);
				}
			}
			return null;
		}
		if (text.startsWith("~[TYPING") || text.startsWith("~[PRESENCE")) {
			return null;
		}
		String cid = "";
		String body = text;
		if (text.startsWith("~[ID:") && text.indexOf(']') > 0) {
			cid = text.substring(5, text.indexOf(']'));
			body = text.substring(text.indexOf(']') + 1);
		}
		int subtype = subtypeOf(body);
		long time = tick(now);
		Event sent = new Event(nextId++, from, to, 3, subtype, 0, time, body, cid);
		events.add(sent);
		Event received = new Event(nextId++, to, from, 3, subtype, 1, time, body, cid);
		received.unread = true;
		events.add(received);
		return sent;
	}

	/** The chat subtype of a message body: 2 image or video, 4 audio, 5 contact, 6 file, 0 text. */
	static int subtypeOf(String body) {
		String rest = body.startsWith("~[RE:") && body.indexOf(']') > 0 ? body.substring(body.indexOf(']') + 1) : body;
		if (rest.startsWith("~[IMAGE]") || rest.startsWith("~[VIDEO]")) {
			return 2;
		}
		if (rest.startsWith("~[AUDIO]")) {
			return 4;
		}
		if (rest.startsWith("~[VCARD]")) {
			return 5;
		}
		if (rest.startsWith("~[FILE]")) {
			return 6;
		}
		return 0;
	}

	/** Adds a call to the history of owner. */
	public synchronized Event recordCall(String owner, String peer, int direction, int subtype, int seconds, long now) {
		Event call = new Event(nextId++, owner, peer, 1, subtype, direction, tick(now), Integer.toString(seconds),
				"call" + nextId);
		call.unread = direction == 1 && subtype == 1;
		events.add(call);
		return call;
	}

	/** The events of owner (all, or of the thread with peer), newest first. */
	public synchronized List<Event> list(String owner, String peer) {
		List<Event> result = new ArrayList<>();
		for (int i = events.size() - 1; i >= 0; i--) {
			Event event = events.get(i);
			if (event.owner.equals(owner) && (peer == null || peer.equals(event.peer))) {
				result.add(event);
			}
		}
		return result;
	}

	/** The last modification of owner's history (0 when it has none). */
	public synchronized long lastModified(String owner) {
		long last = 0;
		for (Event event : events) {
			if (event.owner.equals(owner)) {
				last = Math.max(last, event.modified);
			}
		}
		return last;
	}

	public synchronized Event find(String owner, int id) {
		for (Event event : events) {
			if (event.id == id && event.owner.equals(owner)) {
				return event;
			}
		}
		return null;
	}

	public synchronized Event findByConfirmationId(String owner, String cid) {
		for (Event event : events) {
			if (event.owner.equals(owner) && cid.equals(event.confirmationId)) {
				return event;
			}
		}
		return null;
	}

	/** Marks the events ids of owner read; the sender of each message learns it was read. */
	public synchronized int setRead(String owner, List<Integer> ids, long now) {
		int count = 0;
		for (Integer id : ids) {
			Event event = find(owner, id);
			if (event != null && event.unread) {
				event.unread = false;
				event.modified = tick(now);
				count++;
			}
		}
		return count;
	}

	/** Marks the events ids of owner deleted. */
	public synchronized void delete(String owner, List<Integer> ids, long now) {
		for (Integer id : ids) {
			Event event = find(owner, id);
			if (event != null) {
				event.deleted = true;
				event.modified = tick(now);
			}
		}
	}

	/** Stars (or unstars) the events ids of owner. */
	public synchronized void setStarred(String owner, List<Integer> ids, boolean starred, long now) {
		for (Integer id : ids) {
			Event event = find(owner, id);
			if (event != null) {
				event.starred = starred;
				event.modified = tick(now);
			}
		}
	}

	/** Sets the archived flag of owner's thread with peer (type 3 chat, 4 group). */
	public synchronized void setArchived(String owner, String peer, int type, boolean archived, long now) {
		String key = owner + "|" + type + "|" + peer;
		ThreadFlag flag = threads.get(key);
		if (flag == null) {
			flag = new ThreadFlag(owner, peer, type);
			threads.put(key, flag);
		}
		flag.archived = archived;
		flag.modified = tick(now);
	}

	public synchronized List<ThreadFlag> threads(String owner) {
		List<ThreadFlag> result = new ArrayList<>();
		for (ThreadFlag flag : threads.values()) {
			if (flag.owner.equals(owner)) {
				result.add(flag);
			}
		}
		return result;
	}

	public synchronized long threadsModified(String owner) {
		long last = 0;
		for (ThreadFlag flag : threads.values()) {
			if (flag.owner.equals(owner)) {
				last = Math.max(last, flag.modified);
			}
		}
		return last;
	}

	/**
	 * A time as the history writes it ("2024-05-01T13:45:00"): the user's wall-clock time, with no zone, which the app
	 * reads in the device's zone (here the stand-in's own, as the device and the stand-in share one clock and zone).
	 */
	public static String format(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		return format.format(new Date(time));
	}
}
