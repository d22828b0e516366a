package app.attachment.events;

import android.content.Context;
import android.database.Cursor;

import app.attachment.processors.AttachmentProcessor;
import app.attachment.processors.MessageProcessor;
import app.chat.attachment.EntryItem;
import app.events.entry.GroupChatNotificationEntry;
import app.events.parsers.AttachmentDescriptor;
import app.events.parsers.GroupChatParserDescriptor;
import chat.http.action.AddGroupRequest;
import chat.http.action.ConfirmMessageRequest;
import chat.http.action.LeaveGroupRequest;
import chat.http.action.ReadMessageRequest;
import chat.http.action.SendMessageRequest;
import common.http.HttpRequestSender;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.http.HttpActionResponse;

/**
 * The group chat (event type 4): its messages and requests go to the group chat server
 * (/gch.ashx), which hands them to the members; its notifications (a group created, members
 * changed...) arrive from there.
 */
public class GroupChatEventFactory extends GroupChatFactory {

	public final static GroupChatParserDescriptor groupDescriptor = new GroupChatParserDescriptor();

	@Override
	public EventData fromCursor(Cursor cursor) {
		if (EventsContract.GroupChatNotification.SubType.fromSubtype(cursor.getInt(7)) != null) {
			return new GroupChatNotificationEventData(cursor);
		}
		return new GroupChatEventData(cursor);
	}

	@Override
	public EventData newData() {
		return new GroupChatEventData();
	}

	@Override
	public EventData copyData(EventData data) {
		if (EventsContract.GroupChatNotification.SubType.fromSubtype(data.subtype) != null) {
			return new GroupChatNotificationEventData(data);
		}
		return new GroupChatEventData(data);
	}

	@Override
	public void open(Context context, EventData data) {
		if (data.isIncoming() && data.isNew()) {
			data.isNew = 0;
			data.sync = 1;
			String mid = data.id >= 0 ? Integer.toString(data.id) : data.confirmationId;
			if (mid != null) {
				HttpRequestSender.execute(context, new ReadMessageRequest(data.number, mid));
			}
		}
		data.statusText = "";
		data.statusTime = 0;
		data.save(context, true);
	}

	@Override
	public void dispatchIncoming(Context context, EventData data) {
		if (data.isIncoming()) {
			// a message that came over SIP has only its key, the server's message number
			String mid = data.id >= 0 ? Integer.toString(data.id) : data.confirmationId;
			if (data.status < 2 && mid != null) {
				HttpRequestSender.execute(context, new ConfirmMessageRequest(data.number, mid));
				data.status = 2;
			}
			data.save(context, true);
			return;
		}
		if (data.state != EventData.STATE_PENDING && data.state != EventData.STATE_FAILED) {
			data.save(context, true);
			return;
		}
		send(context, data);
	}

	/** Sends a message or a request of the group to the group chat server. */
	@Override
	public void send(Context context, EventData data) {
		EventsContract.GroupChatNotification.SubType type = EventsContract.GroupChatNotification.SubType
				.fromSubtype(data.subtype);
		HttpActionResponse response;
		if (type == EventsContract.GroupChatNotification.SubType.NEW_GROUP) {
			response = HttpRequestSender.execute(context, new AddGroupRequest(data.getValue("data1"), memberList(data)));
		} else if (type == EventsContract.GroupChatNotification.SubType.LEAVE_GROUP) {
			response = HttpRequestSender.execute(context, new LeaveGroupRequest(data.number));
		} else if (type != null) {
			// a local notification: nothing to send
			data.save(context, true);
			return;
		} else {
			response = HttpRequestSender.execute(context, new SendMessageRequest(data.number,
					data.getPrefix() + data.getMetadata() + data.getBody()));
		}
		if (response.getStatus() == HttpActionResponse.Status.OK) {
			String[] values = response.getValues();
			if (values != null && values.length > 0) {
				data.confirmationId = values[0];
			}
			if (type == EventsContract.GroupChatNotification.SubType.NEW_GROUP && values != null
					&& values.length > 1) {
				// the server's id of the new group
				data.number = values[1];
			}
			notifyStatus(context, data, Status.SENT, 200);
		} else {
			data.statusText = String.valueOf(response.getCode());
			data.statusTime = System.currentTimeMillis() + RETRY_DELAY_MS;
			data.save(context, false);
		}
	}

	/** The members of a group request as the JSON array text of data4. */
	public static String memberList(EventData data) {
		String members = data.getValue("data4");
		return members.isEmpty() ? "[]" : members;
	}

	@Override
	public EntryItem getEntry() {
		return new GroupChatNotificationEntry();
	}

	@Override
	public AttachmentProcessor createProcessor() {
		return new MessageProcessor();
	}

	@Override
	public AttachmentDescriptor getDescriptor() {
		return groupDescriptor;
	}
}
