/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): the group chats the server keeps — each
 * group's subject, owner, picture, members (with their state and admin flag), messages with their delivery and read
 * receipts, the notifications the group's actions produce, and the group call (who is on it, who is being called).
 * Read and changed by GroupChatEndpoints; lives in State (State.groupChats), so other endpoint groups (message sync,
 * SIP) can read the same groups. Callers hold the State's lock.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GroupChats {

	/** A member's state, as its letter in the API: joined, waiting (invited), left, deleted (removed). */
	public static final String JOINED = "j";
	public static final String WAITING = "w";
	public static final String LEFT = "l";
	public static final String DELETED = "d";

	/** The notification subtypes, as the app numbers them (0x29 new group ... 0x33 you were removed). */
	public static final int NEW_GROUP = 0x29;
	public static final int LEAVE_GROUP = 0x2A;
	public static final int DEL_MEMBER = 0x2B;
	public static final int SUBJECT_CHANGE = 0x2C;
	public static final int PHOTO_CHANGE = 0x2D;
	public static final int ADD_MEMBER = 0x2E;
	public static final int JOIN_GROUP = 0x30;
	public static final int ADD_ADMINS = 0x31;
	public static final int DEL_ADMINS = 0x32;

	public static final class Member {
		public final String login;
		public String displayName;
		public String status;
		public boolean admin;

		public Member(String login, String displayName, String status) {
			this.login = login;
			this.displayName = displayName;
			this.status = status;
		}

		public boolean joined() {
			return JOINED.equals(status);
		}
	}

	/** A message or a notification of a group, numbered by the group's message counter. */
	public static final class Message {
		public final long mid;
		public final String from;
		public final String fromName;
		/** 0 for a text message, else the notification subtype. */
		public final int subtype;
		public final String body;
		/** For notifications: the members concerned. */
		public final List<String> logins;
		public final long time;
		public final Map<String, Long> deliveredTo = new LinkedHashMap<>();
		public final Map<String, Long> readBy = new LinkedHashMap<>();

		Message(long mid, String from, String fromName, int subtype, String body, List<String> logins, long time) {
			this.mid = mid;
			this.from = from;
			this.fromName = fromName;
			this.subtype = subtype;
			this.body = body;
			this.logins = logins;
			this.time = time;
		}
	}

	/** One call leg of the group call. */
	public static final class CallLeg {
		public final String login;
		public final String pid;
		/** On the call (true) or being called (false). */
		public boolean connected;
		public boolean video;

		public CallLeg(String login, String pid) {
			this.login = login;
			this.pid = pid;
		}
	}

	public static final class Group {
		public final long id;
		public String subject;
		public final String owner;
		public final long createdAt;
		/** The picture's id; "" when the group has none. */
		public String pictureId = "";
		public final Map<String, Member> members = new LinkedHashMap<>();
		public final List<Message> messages = new ArrayList<>();
		public final Map<String, CallLeg> call = new LinkedHashMap<>();
		private long nextMid = 1;

		Group(long id, String subject, String owner, long createdAt) {
			this.id = id;
			this.subject = subject;
			this.owner = owner;
			this.createdAt = createdAt;
		}

		public Member member(String login) {
			return members.get(login);
		}

		public boolean isJoined(String login) {
			Member member = members.get(login);
			return member != null && member.joined();
		}

		public boolean isAdmin(String login) {
			Member member = members.get(login);
			return member != null && member.joined() && member.admin;
		}

		public Message add(String from, String fromName, int subtype, String body, List<String> logins, long time) {
			Message message = new Message(nextMid++, from, fromName, subtype, body, logins, time);
			message.deliveredTo.put(from, time);
			message.readBy.put(from, time);
			messages.add(message);
			return message;
		}

		public Message message(long mid) {
			for (Message message : messages) {
				if (message.mid == mid) {
					return message;
				}
			}
			return null;
		}

		/** The logins that receive the group's messages: joined and invited members. */
		public Set<String> recipients() {
			Set<String> logins = new LinkedHashSet<>();
			for (Member member : members.values()) {
				if (member.joined() || WAITING.equals(member.status)) {
					logins.add(member.login);
				}
			}
			return logins;
		}
	}

	private final Map<Long, Group> groups = new LinkedHashMap<>();
	private long nextId = 1000;
	private long nextPid = 1;

	public Group create(String subject, String owner, String ownerName, long now) {
		Group group = new Group(nextId++, subject, owner, now);
		Member creator = new Member(owner, ownerName, JOINED);
		creator.admin = true;
		group.members.put(owner, creator);
		groups.put(group.id, group);
		return group;
	}

	public Group find(long id) {
		return groups.get(id);
	}

	/** The groups login belongs to (joined or invited). */
	public List<Group> groupsOf(String login) {
		List<Group> list = new ArrayList<>();
		for (Group group : groups.values()) {
			Member member = group.member(login);
			if (member != null && (member.joined() || WAITING.equals(member.status))) {
				list.add(group);
			}
		}
		return list;
	}

	public String newPid() {
		return "pid" + (nextPid++);
	}
}
