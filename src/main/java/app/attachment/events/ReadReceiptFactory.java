package app.attachment.events;

import android.database.Cursor;

import app.chat.attachment.EntryItem;
import app.chat.attachment.LocationEventEntry;
import app.events.parsers.AttachmentDescriptor;
import app.events.parsers.ReadReceiptDescriptor;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LocationEventData;

/**
 * Delivery and read receipts (subtype 1, "~[CONF:id]" and "~[READ:id]"). A receipt is not stored: it
 * raises the status of the sent message with the same confirmation id (see SipManager2). The rows
 * stored under subtype 1 are the chat's shared locations (LocationEventData), sent, received and shown as such.
 */
public class ReadReceiptFactory extends GroupChatFactory {

	public final static ReadReceiptDescriptor receiptDescriptor = new ReadReceiptDescriptor();

	@Override
	public EventData fromCursor(Cursor cursor) {
		return new LocationEventData(cursor);
	}

	@Override
	public EventData newData() {
		return new LocationEventData(new EventData(EventData.TYPE_CHAT, 1));
	}

	/** The receipt event of data (its confirmation id, type and peer). */
	@Override
	public EventData copyData(EventData data) {
		EventData receipt = new EventData(data);
		receipt.subtype = 1;
		return receipt;
	}

	@Override
	public AttachmentDescriptor getDescriptor() {
		return receiptDescriptor;
	}

	@Override
	public EntryItem getEntry() {
		return new LocationEventEntry();
	}
}
