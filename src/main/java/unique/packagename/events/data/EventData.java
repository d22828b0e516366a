package unique.packagename.events.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import app.events.parsers.ChatContent;
import app.sip.SipManager2;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;

/**
 * One row of the events table (EventsContract.EventColumns.EVENTS_PROJECTION): a call, a chat
 * message or attachment, or a group chat notification. The columns data1..data7 are kept in
 * {@link #values}; subclasses give them a meaning.
 *
 * Event types: 1 call, 2 voicemail, 3 chat, 4 group chat. Direction 0 is outgoing, 1 incoming.
 */
public class EventData implements Parcelable {

	public static final int TYPE_CALL = 1;
	public static final int TYPE_VOICEMAIL = 2;
	public static final int TYPE_CHAT = 3;
	public static final int TYPE_GROUP_CHAT = 4;

	public static final int DIRECTION_OUTGOING = 0;
	public static final int DIRECTION_INCOMING = 1;

	/** state: waiting to be sent */
	public static final int STATE_PENDING = 0;
	/** state: sent, delivered to the server */
	public static final int STATE_SENT = 1;
	/** state: delivery confirmed by the peer */
	public static final int STATE_DELIVERED = 2;
	/** state: read by the peer */
	public static final int STATE_READ = 3;
	/** state: failed */
	public static final int STATE_FAILED = -3;

	public static final String[] DATA_COLUMNS = new String[] { "data1", "data2", "data3", "data4",
			"data5", "data6", "data7" };

	/** Index of the first thread column in the thread projections of EventsContract. */
	public static final int THREAD_COLUMNS_START = 34;

	/** events._id, -1 while the row is not stored */
	public long rowId = -1;
	/** source_id: the server id of the event, -1 while the server does not know it */
	public int id = -1;
	/** conf_id: key shared by the local and the server copy of one event */
	public String confirmationId;
	/** number: the peer (thread) of the event */
	public String number;
	/** display_name */
	public String name;
	/** gc_from: the sender inside a group chat */
	public String gcFrom;
	public int type;
	public int subtype;
	public long timestamp;
	public long date;
	public long modTimestamp;
	/** process_timestamp: the status time, when set the event waits until then to be processed again */
	public long statusTime;
	public int direction;
	public int state;
	public int pay;
	/** sync: the change waits to be uploaded */
	public int sync;
	public long dirty;
	/** new: 1 while unread */
	public int isNew;
	/** star */
	public int starred;
	/** deleted: 1 when deleted locally (to be uploaded), -1 kept out of processing */
	public int syncStatus;
	public int archived;
	/** error: the status text (an error code or message) */
	public String statusText = "";
	public int flags;
	public long size;
	public long receivedBytes;
	/** data_replay: key of the event this one replies to */
	public String replyToKey;
	public ContentValues values = new ContentValues();

	/** the body is sent as it is, without the id, prefix and metadata */
	public boolean rawText;
	/** read status as reported to the server; 2 once the server knows it was read */
	public int readStatus;
	/**
	 * priority: the delivery status of a sent message (see SipManager2), the higher one wins: 1 sent, 2 delivered,
	 * 3 read
	 */
	public int status;
	/** the thread this event belongs to, filled while parsing server events */
	public ThreadData thread;
	/** the event this one replies to, resolved by ReplyLinkResolver */
	public EventData replyToEvent;
	/** id of the message at the attachment server */
	public String messageId;

	public EventData() {
	}

	public EventData(int type, int subtype) {
		this.type = type;
		this.subtype = subtype;
	}

	/**
	 * Reads the EVENTS_PROJECTION columns (the first 34 columns of every projection of EventsContract).
	 */
	public EventData(Cursor cursor) {
		int i = 0;
		rowId = cursor.getLong(i++);
		id = cursor.getInt(i++);
		confirmationId = cursor.getString(i++);
		number = cursor.getString(i++);
		name = cursor.getString(i++);
		gcFrom = cursor.getString(i++);
		type = cursor.getInt(i++);
		subtype = cursor.getInt(i++);
		timestamp = cursor.getLong(i++);
		date = cursor.getLong(i++);
		modTimestamp = cursor.getLong(i++);
		statusTime = cursor.getLong(i++);
		direction = cursor.getInt(i++);
		state = cursor.getInt(i++);
		pay = cursor.getInt(i++);
		sync = cursor.getInt(i++);
		dirty = cursor.getLong(i++);
		status = cursor.getInt(i++);
		isNew = cursor.getInt(i++);
		starred = cursor.getInt(i++);
		syncStatus = cursor.getInt(i++);
		archived = cursor.getInt(i++);
		statusText = cursor.getString(i++);
		flags = cursor.getInt(i++);
		size = cursor.getLong(i++);
		receivedBytes = cursor.getLong(i++);
		replyToKey = cursor.getString(i++);
		for (String column : DATA_COLUMNS) {
			String value = cursor.getString(i++);
			if (value != null) {
				values.put(column, value);
			}
		}
		if (statusText == null) {
			statusText = "";
		}
		messageId = confirmationId;
		// the thread projections of EventsContract add the thread's columns after the event's
		if (cursor.getColumnCount() >= THREAD_COLUMNS_START + 14 && !cursor.isNull(THREAD_COLUMNS_START)) {
			thread = new ThreadData(cursor, THREAD_COLUMNS_START);
		}
	}

	/**
	 * Copy of another event, used when a factory turns a plain event into its own kind.
	 */
	public EventData(EventData other) {
		copyFrom(other);
	}

	public final void copyFrom(EventData other) {
		rowId = other.rowId;
		id = other.id;
		confirmationId = other.confirmationId;
		number = other.number;
		name = other.name;
		gcFrom = other.gcFrom;
		type = other.type;
		subtype = other.subtype;
		timestamp = other.timestamp;
		date = other.date;
		modTimestamp = other.modTimestamp;
		statusTime = other.statusTime;
		direction = other.direction;
		state = other.state;
		pay = other.pay;
		sync = other.sync;
		dirty = other.dirty;
		isNew = other.isNew;
		starred = other.starred;
		syncStatus = other.syncStatus;
		archived = other.archived;
		statusText = other.statusText;
		flags = other.flags;
		size = other.size;
		receivedBytes = other.receivedBytes;
		replyToKey = other.replyToKey;
		values = new ContentValues(other.values);
		readStatus = other.readStatus;
		status = other.status;
		thread = other.thread;
		replyToEvent = other.replyToEvent;
		messageId = other.messageId;
	}

	/** A new unique file name for a local copy of an attachment. */
	public static String generateName() {
		return "att_" + System.currentTimeMillis() + "_" + java.util.UUID.randomUUID().toString().substring(0, 8);
	}

	/** A new unique id (for a local file or a message key). */
	public static String generateId() {
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * The same content as a new outgoing event to another peer (forwarding): an attachment keeps
	 * its id at the server and is sent again under it (state -1).
	 */
	public EventData copyTo(String number, String name, int type) {
		EventData copy;
		try {
			copy = getClass().getConstructor(EventData.class).newInstance(this);
		} catch (ReflectiveOperationException e) {
			copy = new EventData(this);
		}
		copy.rowId = -1;
		copy.id = -1;
		copy.confirmationId = null;
		copy.number = number;
		copy.name = name;
		copy.type = type;
		copy.gcFrom = null;
		copy.direction = DIRECTION_OUTGOING;
		copy.timestamp = System.currentTimeMillis();
		copy.isNew = 0;
		copy.starred = 0;
		copy.syncStatus = 0;
		copy.status = 0;
		copy.statusText = "";
		copy.statusTime = 0;
		copy.thread = null;
		copy.replyToKey = null;
		copy.replyToEvent = null;
		boolean storedAttachment = subtype != 0 && !TextUtils.isEmpty(getValue("data1"))
				&& (this instanceof ImageAttachmentEventData || this instanceof ContactVCardEventData);
		copy.state = storedAttachment ? -1 : STATE_PENDING;
		return copy;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** The text content of the event (data1). */
	public String getContent() {
		return getValue("data1");
	}

	public String getValue(String column) {
		String value = values.getAsString(column);
		return value == null ? "" : value;
	}

	/** The column as a number, 0 when it is empty or not a number. */
	public int getInt(String column) {
		try {
			return Integer.parseInt(getValue(column).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public EventData setValue(String column, String value) {
		values.put(column, value);
		return this;
	}

	/** The key other events refer to (replies): the confirmation id, else the server id. */
	public String getKey() {
		return TextUtils.isEmpty(confirmationId) ? "id:" + id : confirmationId;
	}

	public boolean isOutgoing() {
		return direction == DIRECTION_OUTGOING;
	}

	public boolean isIncoming() {
		return direction == DIRECTION_INCOMING;
	}

	public boolean isDeleted() {
		return syncStatus > 0;
	}

	public boolean isNew() {
		return isNew > 0;
	}

	/** Sent over the paid route (as an SMS). */
	public boolean isSms() {
		return pay > 0;
	}

	/** Makes this event a reply to replied (null: no reply). */
	public void setReplyTo(EventData replied) {
		replyToEvent = replied;
		replyToKey = replied != null ? replied.getKey() : null;
	}

	public boolean isStarred() {
		return starred > 0;
	}

	public boolean isFailed() {
		return state == STATE_FAILED;
	}

	public boolean isGroupChat() {
		return type == TYPE_GROUP_CHAT;
	}

	/** Chat messages and attachments can be confirmed as delivered and read. */
	public boolean isSendable() {
		return type == TYPE_CHAT || type == TYPE_GROUP_CHAT;
	}

	/** Events without a peer are not written or shown. */
	public boolean isIgnored() {
		return TextUtils.isEmpty(number);
	}

	public boolean isValid() {
		return type > 0 && !TextUtils.isEmpty(number);
	}

	/**
	 * True when the event needs no further parsing: its content does not start with the kind tag of
	 * an attachment (see ChatContent) that an attachment factory still has to read.
	 */
	public boolean isComplete() {
		return ChatContent.headTag(getContent()) == null;
	}

	public boolean isProcessable() {
		return isValid();
	}

	/**
	 * Shown in the chat and notified to the user: not a receipt (subtype 1), a presence (3) or a typing
	 * state (7) of a chat, which only update other events.
	 */
	public boolean isDisplayable() {
		boolean state = isConfirmation() || type == TYPE_CHAT && (subtype == 3 || subtype == 7);
		return isValid() && !isDeleted() && !state;
	}

	public boolean isReplyable() {
		return isSendable() && !isDeleted() && state != STATE_FAILED;
	}

	/** An update of the state may only move a message forward. */
	public boolean canUpdateState() {
		return state >= 0 && state < STATE_READ;
	}

	public boolean isEncrypted() {
		return (flags & 1) != 0;
	}

	/** The peer of the event as a SIP uri (a group for group chat events). */
	public SipUri getRemoteUri() {
		SipUri uri = new SipUri(number, SipManager2.domain, name, number);
		uri.isGroup = type == TYPE_GROUP_CHAT;
		return uri;
	}

	/**
	 * A receipt (subtype 1, other than a shared location, which carries its marker list in data6):
	 * "~[CONF:id]" while state is 0, "~[READ:id]" at state 1.
	 */
	public boolean isConfirmation() {
		return subtype == 1 && type == TYPE_CHAT && TextUtils.isEmpty(getValue("data6"));
	}

	/** A read receipt that was already sent. */
	public boolean isReadConfirmed() {
		return isConfirmation() && readStatus >= 2;
	}

	/** What goes between the id tag and the body of a sent message: the reply tag. */
	public String getPrefix() {
		return TextUtils.isEmpty(replyToKey) ? "" : ChatContent.tag(ChatContent.REPLY, replyToKey);
	}

	/** The kind tag of the sent message; none for text. */
	public String getMetadata() {
		return "";
	}

	/** The body of the sent message: the text. */
	public String getBody() {
		return getContent();
	}

	/** The MIME type of the event's content. */
	public String getMimeType() {
		return "text/plain";
	}

	/** Takes over the server side of a downloaded event: its id, key, state and thread. */
	public void mergeFrom(EventData remote) {
		id = remote.id;
		if (!TextUtils.isEmpty(remote.confirmationId)) {
			confirmationId = remote.confirmationId;
		}
		if (remote.state > state) {
			state = remote.state;
		}
		if (remote.readStatus > readStatus) {
			readStatus = remote.readStatus;
		}
		if (remote.status > status) {
			status = remote.status;
		}
		if (remote.thread != null) {
			thread = remote.thread;
		}
		if (remote.replyToEvent != null) {
			replyToEvent = remote.replyToEvent;
		}
		if (!TextUtils.isEmpty(remote.replyToKey)) {
			replyToKey = remote.replyToKey;
		}
		pay = remote.pay;
		sync = 0;
	}

	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("source_id", id);
		cv.put("conf_id", confirmationId);
		cv.put("number", number);
		cv.put("display_name", name);
		cv.put("gc_from", gcFrom);
		cv.put("type", type);
		cv.put("subtype", subtype);
		cv.put("timestamp", timestamp);
		cv.put("mod_timestamp", modTimestamp);
		cv.put("process_timestamp", statusTime);
		cv.put("direction", direction);
		cv.put("state", state);
		cv.put("pay", pay);
		cv.put("sync", sync);
		cv.put("dirty", dirty);
		cv.put("priority", status);
		cv.put("new", isNew);
		cv.put("star", starred);
		cv.put("deleted", syncStatus);
		cv.put("archived", archived);
		cv.put("error", statusText);
		cv.put("flags", flags);
		cv.put("size", size);
		cv.put("transferredBytes", receivedBytes);
		cv.put("data_replay", replyToKey);
		for (String column : DATA_COLUMNS) {
			cv.put(column, values.getAsString(column));
		}
		return cv;
	}

	/** The URI the event is stored under. */
	public Uri getContentUri() {
		return EventsContract.EventColumns.EVENTS_URI;
	}

	/** The peer's address (see getRemoteUri). */
	public SipFormattedUri getUri() {
		return getRemoteUri().toFormattedUri();
	}

	/** The URI of the event's row, null while it is not stored. */
	public Uri getRowUri() {
		return rowId > 0 ? Uri.withAppendedPath(EventsContract.EventColumns.EVENTS_URI, Long.toString(rowId)) : null;
	}

	/** An insert for a new event, an update of its row otherwise. */
	public ContentProviderOperation buildOperation() {
		ContentProviderOperation.Builder builder;
		if (rowId > 0) {
			builder = ContentProviderOperation.newUpdate(getRowUri());
		} else {
			builder = ContentProviderOperation.newInsert(EventsContract.EventColumns.EVENTS_URI);
		}
		return builder.withValues(toContentValues()).build();
	}

	/**
	 * Writes the event. processed false leaves it dirty, so that the events service hands it to
	 * its factory (to send it, fetch its attachment...); true stores it as done.
	 */
	public Uri save(Context context, boolean processed) {
		this.dirty = processed ? 0 : 1;
		modTimestamp = System.currentTimeMillis();
		if (timestamp == 0) {
			timestamp = modTimestamp;
		}
		if (rowId > 0) {
			context.getContentResolver().update(getRowUri(), toContentValues(), null, null);
		} else {
			Uri uri = context.getContentResolver().insert(EventsContract.EventColumns.EVENTS_URI, toContentValues());
			if (uri != null) {
				rowId = Long.parseLong(uri.getLastPathSegment());
			}
		}
		return getRowUri();
	}

	/** Writes a new or changed event for its factory to process. */
	public Uri save(Context context) {
		return save(context, false);
	}

	/** Marks the event failed with the given status text (an error code) and stores it. */
	public void setFailed(Context context, String reason) {
		state = STATE_FAILED;
		statusText = reason == null ? "" : reason;
		statusTime = 0;
		save(context, true);
	}

	/** Stars or unstars the event; the sync uploads it (update or save stores it). */
	public void setStarred(boolean star) {
		starred = star ? 1 : 0;
		sync = 1;
	}

	/** Stores a change the factory has nothing to do about (starred, read...). */
	public Uri update(Context context) {
		return save(context, true);
	}

	/**
	 * Queues the event to be sent (again): its factory sends it, over the paid route when paid is
	 * set.
	 */
	public Uri send(Context context, boolean paid) {
		direction = DIRECTION_OUTGOING;
		state = STATE_PENDING;
		statusText = "";
		statusTime = 0;
		pay = paid ? 1 : 0;
		if (timestamp == 0) {
			timestamp = System.currentTimeMillis();
		}
		return save(context, false);
	}

	public Uri send(Context context) {
		return send(context, false);
	}

	/** Marks the event deleted; the sync removes it from the server, then from the table. */
	public void delete(Context context) {
		syncStatus = 1;
		sync = 1;
		save(context, false);
	}

	/** Stores a received event so that the chat and the notifications show it. */
	public void notifyUser(Context context) {
		if (direction == DIRECTION_INCOMING && rowId <= 0) {
			isNew = 1;
		}
		// a receipt raises the status from the SIP thread while the sender may store its own
		// (GroupChatFactory.notifyStatus takes the same lock)
		synchronized (EventData.class) {
			save(context, false);
		}
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("cid", confirmationId);
			json.put("n", number);
			json.put("t", type);
			json.put("st", subtype);
			json.put("ts", timestamp);
			json.put("d", direction);
			json.put("c", getContent());
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{rowId=" + rowId + ", id=" + id + ", confirmationId=" + confirmationId
				+ ", number=" + number + ", type=" + type + ", subtype=" + subtype + ", direction="
				+ direction + ", state=" + state + ", values=" + values + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int parcelFlags) {
		dest.writeString(getClass().getName());
		dest.writeLong(rowId);
		dest.writeInt(id);
		dest.writeString(confirmationId);
		dest.writeString(number);
		dest.writeString(name);
		dest.writeString(gcFrom);
		dest.writeInt(type);
		dest.writeInt(subtype);
		dest.writeLong(timestamp);
		dest.writeLong(date);
		dest.writeLong(modTimestamp);
		dest.writeLong(statusTime);
		dest.writeInt(direction);
		dest.writeInt(state);
		dest.writeInt(pay);
		dest.writeInt(sync);
		dest.writeLong(dirty);
		dest.writeInt(isNew);
		dest.writeInt(starred);
		dest.writeInt(syncStatus);
		dest.writeInt(archived);
		dest.writeString(statusText);
		dest.writeInt(flags);
		dest.writeLong(size);
		dest.writeLong(receivedBytes);
		dest.writeString(replyToKey);
		dest.writeParcelable(values, parcelFlags);
		dest.writeInt(readStatus);
		dest.writeInt(status);
		dest.writeString(messageId);
	}

	protected void readFromParcel(Parcel in) {
		rowId = in.readLong();
		id = in.readInt();
		confirmationId = in.readString();
		number = in.readString();
		name = in.readString();
		gcFrom = in.readString();
		type = in.readInt();
		subtype = in.readInt();
		timestamp = in.readLong();
		date = in.readLong();
		modTimestamp = in.readLong();
		statusTime = in.readLong();
		direction = in.readInt();
		state = in.readInt();
		pay = in.readInt();
		sync = in.readInt();
		dirty = in.readLong();
		isNew = in.readInt();
		starred = in.readInt();
		syncStatus = in.readInt();
		archived = in.readInt();
		statusText = in.readString();
		flags = in.readInt();
		size = in.readLong();
		receivedBytes = in.readLong();
		replyToKey = in.readString();
		values = in.readParcelable(ContentValues.class.getClassLoader());
		if (values == null) {
			values = new ContentValues();
		}
		readStatus = in.readInt();
		status = in.readInt();
		messageId = in.readString();
	}

	/** Rebuilds the event as the class it was written from. */
	public static final Parcelable.Creator<EventData> CREATOR = new Parcelable.Creator<EventData>() {
		@Override
		public EventData createFromParcel(Parcel in) {
			String className = in.readString();
			EventData data;
			try {
				data = (EventData) Class.forName(className).getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				data = new EventData();
			}
			data.readFromParcel(in);
			return data;
		}

		@Override
		public EventData[] newArray(int size) {
			return new EventData[size];
		}
	};
}
