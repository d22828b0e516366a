package unique.packagename.events.data;

import android.database.Cursor;

import com.jalvatra.sip.SipUri;

/**
 * A group chat text message: type 4, subtype 0, the group id in number, the sender in gc_from and
 * the text in data1.
 */
public class GroupChatEventData extends EventData {

	public static final int SUBTYPE = 0;

	public GroupChatEventData() {
		super(TYPE_GROUP_CHAT, SUBTYPE);
	}

	public GroupChatEventData(Cursor cursor) {
		super(cursor);
	}

	public GroupChatEventData(EventData other) {
		super(other);
	}

	/** A new outgoing message to the peer (or group) uri. */
	public static GroupChatEventData create(SipUri uri, String text) {
		GroupChatEventData data = create(uri.getUser(), text);
		data.name = uri.displayName;
		return data;
	}

	/** A new outgoing message to the group groupId. */
	public static GroupChatEventData create(String groupId, String text) {
		GroupChatEventData data = new GroupChatEventData();
		data.number = groupId;
		data.direction = DIRECTION_OUTGOING;
		data.state = STATE_PENDING;
		data.timestamp = System.currentTimeMillis();
		data.values.put("data1", text);
		return data;
	}

	/** A message received in group groupId from member from. */
	public static GroupChatEventData fromGroupText(String groupId, String from, String text) {
		GroupChatEventData data = create(groupId, text);
		data.gcFrom = from;
		data.direction = DIRECTION_INCOMING;
		data.state = STATE_SENT;
		data.isNew = 1;
		return data;
	}

	@Override
	public boolean isGroupChat() {
		return true;
	}
}
