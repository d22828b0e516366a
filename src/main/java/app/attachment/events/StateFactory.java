package app.attachment.events;

import android.content.Context;
import android.database.Cursor;

import app.events.parsers.AttachmentDescriptor;
import app.events.parsers.StateDescriptor;

import unique.packagename.events.data.EventData;

/**
 * A state of the peer carried in a chat message ("~[TAG:state]") under its own subtype. The state is not stored as an
 * event: the descriptor keeps the last one per peer in StateDescriptor.states.
 */
public class StateFactory extends GroupChatFactory {

	private final int subtype;
	private final StateDescriptor descriptor;

	protected StateFactory(int subtype, StateDescriptor descriptor) {
		this.subtype = subtype;
		this.descriptor = descriptor;
	}

	@Override
	public EventData fromCursor(Cursor cursor) {
		return new EventData(cursor);
	}

	@Override
	public EventData newData() {
		return new EventData(EventData.TYPE_CHAT, subtype);
	}

	@Override
	public EventData copyData(EventData data) {
		EventData state = new EventData(data);
		state.subtype = subtype;
		return state;
	}

	@Override
	public void dispatchIncoming(Context context, EventData data) {
		data.save(context, true);
	}

	@Override
	public AttachmentDescriptor getDescriptor() {
		return descriptor;
	}
}
