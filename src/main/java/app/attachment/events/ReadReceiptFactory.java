package app.attachment.events;

import android.content.Context;
import android.database.Cursor;

import app.events.parsers.AttachmentDescriptor;
import app.events.parsers.ReadReceiptDescriptor;

import unique.packagename.events.data.EventData;

/**
 * Delivery and read receipts (subtype 1, "~[CONF:id]" and "~[READ:id]"). A receipt is not stored: it
 * raises the status of the sent message with the same confirmation id (see SipManager2).
 */
public class ReadReceiptFactory extends GroupChatFactory {

	public final static ReadReceiptDescriptor receiptDescriptor = new ReadReceiptDescriptor();

	@Override
	public EventData fromCursor(Cursor cursor) {
		return new EventData(cursor);
	}

	@Override
	public EventData newData() {
		return new EventData(EventData.TYPE_CHAT, 1);
	}

	/** The receipt event of data (its confirmation id, type and peer). */
	@Override
	public EventData copyData(EventData data) {
		EventData receipt = new EventData(data);
		receipt.subtype = 1;
		return receipt;
	}

	/** A receipt that was stored (an old row) has nothing left to do. */
	@Override
	public void dispatchIncoming(Context context, EventData data) {
		data.save(context, true);
	}

	@Override
	public AttachmentDescriptor getDescriptor() {
		return receiptDescriptor;
	}
}
