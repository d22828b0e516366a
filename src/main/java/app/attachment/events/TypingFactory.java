package app.attachment.events;

import android.content.Context;
import android.database.Cursor;

import app.events.parsers.AttachmentDescriptor;
import app.events.parsers.StateDescriptor;

import unique.packagename.events.data.EventData;

/**
 * The typing state (1 typing, 0 stopped) of the peer (subtype 7, "~[TYPING:state]"). The state is not stored as an event: the
 * descriptor keeps the last one per peer in StateDescriptor.states.
 */
public class TypingFactory extends GroupChatFactory {

	public final static StateDescriptor stateDescriptor = new StateDescriptor("TYPING", 7);

	@Override
	public EventData fromCursor(Cursor cursor) {
		return new EventData(cursor);
	}

	@Override
	public EventData newData() {
		return new EventData(EventData.TYPE_CHAT, 7);
	}

	@Override
	public EventData copyData(EventData data) {
		EventData state = new EventData(data);
		state.subtype = 7;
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
