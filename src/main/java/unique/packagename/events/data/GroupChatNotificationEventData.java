package unique.packagename.events.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.params.GroupChatMemberData;

/**
 * A group chat notification (type 4, subtype one of EventsContract.GroupChatNotification.SubType):
 * a group created, a member added or removed, the subject or photo changed... Columns: data1 the
 * text (the new subject for SUBJECT_CHANGE and NEW_GROUP), data2 the group's subject for NEW_GROUP
 * (the events provider hands it on in the notification that the create-group screen waits for),
 * data3 the display name of the member who did it, data4 the members of a NEW_GROUP request as a
 * JSON array of {"l": login, "dn": display name}.
 */
public class GroupChatNotificationEventData extends EventData {

	public GroupChatNotificationEventData() {
		super(TYPE_GROUP_CHAT, EventsContract.GroupChatNotification.SubType.FAKE.subtype);
	}

	public GroupChatNotificationEventData(Cursor cursor) {
		super(cursor);
	}

	public GroupChatNotificationEventData(EventData other) {
		super(other);
	}

	public EventsContract.GroupChatNotification.SubType getSubType() {
		return EventsContract.GroupChatNotification.SubType.fromSubtype(subtype);
	}

	/**
	 * A local notification row of the group groupId, shown in the chat as a placeholder (for
	 * example while an invitation waits for an answer).
	 */
	public static GroupChatNotificationEventData create(String groupId) {
		GroupChatNotificationEventData data = new GroupChatNotificationEventData();
		data.number = groupId;
		data.direction = DIRECTION_OUTGOING;
		data.timestamp = System.currentTimeMillis();
		return data;
	}

	/**
	 * The request that creates the group groupId with the subject name and the members; the
	 * events service sends it and the server answers with the NEW_GROUP notification.
	 */
	public static GroupChatNotificationEventData createGroupRequest(String groupId, String name,
			Collection<GroupChatMemberData> members, String ownerDisplayName) {
		GroupChatNotificationEventData data = create(groupId);
		data.subtype = EventsContract.GroupChatNotification.SubType.NEW_GROUP.subtype;
		data.name = name;
		data.state = STATE_PENDING;
		data.values.put("data1", name);
		data.values.put("data2", name);
		JSONArray array = new JSONArray();
		if (members != null) {
			for (GroupChatMemberData member : members) {
				JSONObject json = new JSONObject();
				try {
					json.put("l", member.getMemberId());
					json.put("dn", member.getDisplayName());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				array.put(json);
			}
		}
		data.values.put("data4", array.toString());
		data.values.put("data3", ownerDisplayName);
		return data;
	}

	/**
	 * Stores the notification as changed, so that the events service sends it. A plain
	 * notification of the group (made with create) sent this way is the user's leaving the group.
	 */
	public void sendNotification(Context context) {
		if (getSubType() == EventsContract.GroupChatNotification.SubType.FAKE) {
			subtype = EventsContract.GroupChatNotification.SubType.LEAVE_GROUP.subtype;
		}
		direction = DIRECTION_OUTGOING;
		state = STATE_PENDING;
		save(context, false);
	}

	/**
	 * A stored notification is updated through the group chat URI, so that the events provider
	 * announces the change on the group's notification URI (the group chat and create-group
	 * screens wait for those).
	 */
	@Override
	public Uri save(Context context, boolean processed) {
		if (rowId <= 0) {
			return super.save(context, processed);
		}
		dirty = processed ? 0 : 1;
		modTimestamp = System.currentTimeMillis();
		context.getContentResolver().update(
				Uri.withAppendedPath(EventsContract.GroupChatColumns.GROUP_CHAT_URI, Long.toString(rowId)),
				toContentValues(), null, null);
		return getRowUri();
	}

	@Override
	public boolean isGroupChat() {
		return true;
	}
}
