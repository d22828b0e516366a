package unique.packagename.events.data;

import android.database.Cursor;

/**
 * A voicemail, type 2. Columns: data1 the duration in seconds, data2 the number of the message in
 * the voicemail box (called as "950msg" + number to listen to it).
 */
public class VoicemailEventData extends EventData {

	public VoicemailEventData() {
		super(TYPE_VOICEMAIL, 0);
	}

	public VoicemailEventData(Cursor cursor) {
		super(cursor);
	}

	public VoicemailEventData(EventData other) {
		super(other);
	}

	public long getDurationSeconds() {
		try {
			return Long.parseLong(getValue("data1"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public boolean isSendable() {
		return false;
	}
}
