/*
 * Handles call events, which carry no attachment: opening or dispatching one only clears its
 * status text and time and saves it, while the query and attachment hooks return null or do
 * nothing.
 */
package app.attachment.events;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import app.attachment.processors.AttachmentProcessor;
import app.chat.attachment.CallEventEntry;
import app.chat.attachment.EntryItem;
import app.events.parsers.AttachmentDescriptor;

import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;

public class CallEventFactory implements IEventFactory {

	@Override
	public EventData queryRelated(ContentResolver resolver, EventData types) {
		// Returns null, so callers of queryRelated and queryAll on a call factory must expect no
		// result.
		return null;
	}

	@Override
	public List<EventData> queryAll(ContentResolver resolver, EventData types) {
		return null;
	}

	@Override
	public EventData fromCursor(Cursor cursor) {
		return new CallEventData(cursor);
	}

	@Override
	public EventData newData() {
		return new CallEventData();
	}

	@Override
	public EventData copyData(EventData types) {
		return new CallEventData(types);
	}

	@Override
	public void open(Context context, EventData types) {
		// open and dispatchIncoming reset the status the same way and save with true, unlike the
		// attachment factories, which save with false.
		types.statusText = "";
		types.statusTime = 0;
		types.save(context, true);
	}

	@Override
	public void dispatchIncoming(Context context, EventData types) {
		String message = "dispatchIncomingEvent:" + types;
		types.statusText = "";
		types.statusTime = 0;
		types.save(context, true);
	}
	
	@Override
	public void notifyStatus(Context context, EventData types, Status sending, int resp) {
		
	}

	@Override
	public EntryItem getEntry() {
		return new CallEventEntry();
	}

	@Override
	public AttachmentProcessor createProcessor() {
		// Calls have no processor or descriptor, so code that walks the factories must handle
		// these null returns.
		return null;
	}

	@Override
	public AttachmentDescriptor getDescriptor() {
		return null;
	}
}
