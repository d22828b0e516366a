package app.chat.attachment;

import android.content.Context;

import com.callmama.rcs.R;

import app.chat.SpanBounds;
import app.events.entry.MessageEntry;

import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;

/**
 * A call shown among the messages of a chat: missed, or its direction and length.
 */
public class CallEventEntry extends MessageEntry {

	@Override
	public void bindText(MessageViewHolder holder, Context context, EventData data, SpanBounds boundsCache) {
		CallEventData call = data instanceof CallEventData ? (CallEventData) data : new CallEventData(data);
		String text;
		if (call.isMissed()) {
			text = context.getString(R.string.call_entry_missed);
		} else {
			long seconds = call.getDurationSeconds();
			text = context.getString(call.isOutgoing() ? R.string.call_entry_outgoing : R.string.call_entry_incoming,
					String.format("%d:%02d", seconds / 60, seconds % 60));
		}
		bindCaption(holder.textView, text, boundsCache);
		holder.stateView.setText("");
	}
}
