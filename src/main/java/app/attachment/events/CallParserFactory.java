package app.attachment.events;

import android.database.Cursor;

import app.chat.attachment.CallLogEntryRenderer;
import app.chat.attachment.EntryItem;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.VoicemailEventData;

/**
 * Voicemails (event type 2): read like calls, shown as call-log rows.
 */
public class CallParserFactory extends CallEventFactory {

	@Override
	public EventData fromCursor(Cursor cursor) {
		return new VoicemailEventData(cursor);
	}

	@Override
	public EventData newData() {
		return new VoicemailEventData();
	}

	@Override
	public EventData copyData(EventData data) {
		return new VoicemailEventData(data);
	}

	@Override
	public EntryItem getEntry() {
		return new CallLogEntryRenderer();
	}
}
