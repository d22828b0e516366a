package app.attachment.processors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callmama.rcs.R;

import app.events.entry.MessageEntry;

import unique.packagename.events.data.EventData;

/**
 * Preview of a text message: who wrote it and its text (with its delivery state when showDelivery
 * is set). A click on the preview hands it to the callback to close.
 */
public class MessageProcessor extends AttachmentProcessor {

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		Context context = inflater.getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		TextView from = new TextView(context);
		from.setId(R.id.name);
		layout.addView(from);
		TextView text = new TextView(context);
		text.setId(R.id.caption);
		text.setMaxLines(3);
		layout.addView(text);
		TextView state = new TextView(context);
		state.setId(R.id.state_text);
		layout.addView(state);
		container.addView(layout);
		return layout;
	}

	@Override
	public void bind(View view, EventData data) {
		Context context = view.getContext();
		String from = data.isOutgoing() ? context.getString(R.string.gc_notification_you)
				: (data.isGroupChat() ? data.gcFrom : (data.name != null ? data.name : data.number));
		((TextView) view.findViewById(R.id.name)).setText(from);
		((TextView) view.findViewById(R.id.caption)).setText(describe(context, data));
		TextView state = view.findViewById(R.id.state_text);
		state.setVisibility(showDelivery && data.isOutgoing() ? View.VISIBLE : View.GONE);
		state.setText(MessageEntry.stateText(context, data));
		if (callback != null) {
			view.setOnClickListener(v -> callback.onClose(v));
		}
	}

	/** The line that stands for the event. */
	public String describe(Context context, EventData data) {
		return data.getContent();
	}
}
