package app.events.entry;

import android.content.Context;
import android.text.TextUtils;

import com.callmama.rcs.R;

import app.chat.SpanBounds;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;

/**
 * A group chat row: a message as in a one-to-one chat with its sender's name, or a notification of
 * the group (created, a member added or gone, the subject or photo changed) as a line of text.
 */
public class GroupChatNotificationEntry extends MessageEntry {

	@Override
	public void bindText(MessageViewHolder holder, Context context, EventData data, SpanBounds boundsCache) {
		EventsContract.GroupChatNotification.SubType type = EventsContract.GroupChatNotification.SubType
				.fromSubtype(data.subtype);
		if (type == null) {
			super.bindText(holder, context, data, boundsCache);
			return;
		}
		bindCaption(holder.textView, describe(context, data, type), boundsCache);
	}

	/** The line shown for a notification. */
	public static String describe(Context context, EventData data, EventsContract.GroupChatNotification.SubType type) {
		String who = TextUtils.isEmpty(data.gcFrom) ? context.getString(R.string.gc_notification_you) : data.gcFrom;
		String value = data.getContent();
		switch (type) {
			case NEW_GROUP:
				return context.getString(R.string.gc_notification_created, who, value);
			case LEAVE_GROUP:
				return context.getString(R.string.gc_notification_left, who);
			case DEL_MEMBER:
				return context.getString(R.string.gc_notification_member_removed, who, value);
			case SUBJECT_CHANGE:
				return context.getString(R.string.gc_notification_subject, who, value);
			case PHOTO_CHANGE:
			case VIDEO_CHANGE:
				return context.getString(R.string.gc_notification_photo, who);
			case ADD_MEMBER:
				return context.getString(R.string.gc_notification_member_added, who, value);
			case DEL_GROUP:
				return context.getString(R.string.gc_notification_deleted, who);
			case JOIN_GROUP:
				return context.getString(R.string.gc_notification_joined, who);
			case ADD_ADMINS:
				return context.getString(R.string.gc_notification_admin_added, who, value);
			case DEL_ADMINS:
				return context.getString(R.string.gc_notification_admin_removed, who, value);
			case DEL_YOU:
				return context.getString(R.string.gc_notification_removed_you, who);
			case FAKE:
			default:
				return value;
		}
	}
}
