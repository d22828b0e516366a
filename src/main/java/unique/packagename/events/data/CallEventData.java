package unique.packagename.events.data;

import android.database.Cursor;

/**
 * A call, type 1. Columns: data1 the duration in seconds, data2 1 for a video call.
 * Subtype: 0 answered, 1 missed, 2 rejected.
 */
public class CallEventData extends EventData {

	public CallEventData() {
		super(TYPE_CALL, 0);
	}

	public CallEventData(Cursor cursor) {
		super(cursor);
	}

	public CallEventData(EventData other) {
		super(other);
	}

	public long getDurationSeconds() {
		try {
			return Long.parseLong(getValue("data1"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isVideo() {
		return "1".equals(getValue("data2"));
	}

	public boolean isMissed() {
		return direction == DIRECTION_INCOMING && subtype == 1;
	}

	@Override
	public boolean isSendable() {
		return false;
	}
}
