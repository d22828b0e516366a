package app.attachment.events;

import android.content.Context;
import android.database.Cursor;

import app.events.parsers.AttachmentDescriptor;
import app.events.parsers.StateDescriptor;

import unique.packagename.events.data.EventData;

/**
 * The presence state (online, away, busy, offline) of the peer (subtype 3, "~[PRESENCE:state]"). The state is not stored as an event: the
 * descriptor keeps the last one per peer in StateDescriptor.states.
 */
public class PresenceFactory extends GroupChatFactory {

	public final static StateDescriptor stateDescriptor = new StateDescriptor("PRESENCE", 3);

	@Override
	public EventData fromCursor(Cursor cursor) {
		return new EventData(cursor);
	}

	@Override
	public EventData newData() {
		return new EventData(EventData.TYPE_CHAT, 3);
	}

	@Override
	public EventData copyData(EventData data) {
		EventData state = new EventData(data);
		state.subtype = 3;
		return state;
	}

	@Override
	public void dispatchIncoming(Context context, EventData data) {
		data.save(context, true);
	}

	@Override
	public AttachmentDescriptor getDescriptor() {
		return stateDescriptor;
	}
}
