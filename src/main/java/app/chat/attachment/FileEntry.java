package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.text.format.Formatter;
import android.view.View;

import com.callmama.rcs.R;

import app.attachment.events.EventFactoryRegistry;
import app.chat.SpanBounds;
import app.events.entry.MessageEntry;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.factory.IEventFactory;

/**
 * A file sent in a chat: its name and size; a click fetches and opens it.
 */
public class FileEntry extends MessageEntry {

	@Override
	public void bindText(MessageViewHolder holder, Context context, EventData data, SpanBounds boundsCache) {
		FileEventData file = data instanceof FileEventData ? (FileEventData) data : new FileEventData(data);
		String text = context.getString(R.string.file_entry_text, file.getFileName(),
				Formatter.formatShortFileSize(context, file.size));
		bindCaption(holder.textView, text, boundsCache);
	}

	@Override
	public void onItemClick(View view, Activity context, Object state) {
		EventData data = ((EntryViewHolder) view.getTag()).data;
		FileEventData file = new FileEventData(data);
		file.setDownloadRequested(true);
		IEventFactory factory = EventFactoryRegistry.getFactory(data.getType(), data.subtype);
		new Thread(() -> factory.open(context.getApplicationContext(), file)).start();
	}
}
