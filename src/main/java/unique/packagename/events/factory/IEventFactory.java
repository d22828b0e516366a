package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.attachment.processors.AttachmentProcessor;
import app.chat.attachment.EntryItem;
import app.events.parsers.AttachmentDescriptor;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.util.StorageUtils;

/**
 * Builds, reads and processes one kind of event (see EventFactoryRegistry, which hands the
 * factories out by type and subtype).
 */
public interface IEventFactory {

	/** Delivery steps reported to notifyStatus. */
	enum Status {
		SENDING, SENT, DELIVERED, READ, FAILED
	}

	/** The event that data replies to (its replyToKey), or null. */
	EventData queryRelated(ContentResolver resolver, EventData data);

	/** The stored events that are the same event as data (same conf_id), or null. */
	List<EventData> queryAll(ContentResolver resolver, EventData data);

	EventData fromCursor(Cursor cursor);

	EventData newData();

	/** The same event as this factory's kind. */
	EventData copyData(EventData data);

	/** The user opened the event. */
	void open(Context context, EventData data);

	/** Processes a new or changed event: sends an outgoing one, fetches what an incoming one needs. */
	void dispatchIncoming(Context context, EventData data);

	void notifyStatus(Context context, EventData data, Status status, int code);

	EntryItem getEntry();

	AttachmentProcessor createProcessor();

	AttachmentDescriptor getDescriptor();

	/** Called by the events services for a changed (dirty) event. */
	default void processChanged(Context context, EventData data) {
		dispatchIncoming(context, data);
	}

	/**
	 * Called by the events services for an event deleted locally: it stays marked for the sync to
	 * tell the server, the local files of attachments are removed.
	 */
	default void processDeleted(Context context, EventData data) {
		StorageUtils.MediaItem item = createMediaItem(data);
		if (item != null && !TextUtils.isEmpty(item.path)) {
			new java.io.File(item.path).delete();
		}
		data.dirty = 0;
		data.sync = 1;
		data.save(context, true);
	}

	/** The media file of the event, for the media scanner; null when the event has none. */
	default StorageUtils.MediaItem createMediaItem(EventData data) {
		return null;
	}

	/** Rows of the events table with the conf_id of data. */
	static List<EventData> queryByConfId(IEventFactory factory, ContentResolver resolver, EventData data) {
		if (TextUtils.isEmpty(data.confirmationId)) {
			return null;
		}
		List<EventData> result = new ArrayList<>();
		Cursor cursor = resolver.query(EventsContract.EventColumns.EVENTS_URI,
				EventsContract.EventColumns.EVENTS_PROJECTION, "conf_id=? AND type=?",
				new String[] { data.confirmationId, Integer.toString(data.getType()) }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result.add(factory.fromCursor(cursor));
			}
			cursor.close();
		}
		return result;
	}

	/** The row of the events table whose conf_id is the replyToKey of data. */
	static EventData queryReplied(IEventFactory factory, ContentResolver resolver, EventData data) {
		if (TextUtils.isEmpty(data.replyToKey)) {
			return null;
		}
		EventData result = null;
		Cursor cursor = resolver.query(EventsContract.EventColumns.EVENTS_URI,
				EventsContract.EventColumns.EVENTS_PROJECTION, "conf_id=?",
				new String[] { data.replyToKey }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = new EventData(cursor);
			}
			cursor.close();
		}
		return result;
	}
}
