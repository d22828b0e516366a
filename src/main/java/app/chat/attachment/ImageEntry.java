package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.callmama.rcs.R;

import java.io.File;

import app.attachment.events.EventFactoryRegistry;
import app.chat.SpanBounds;
import app.events.entry.MessageEntry;
import app.store.Releasable;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.factory.IEventFactory;

/**
 * A photo or video sent in a chat: its thumbnail (or the local file while it uploads) with its
 * caption; a click fetches the full file and opens it.
 */
public class ImageEntry extends MessageEntry {

	public static class ImageViewHolder extends MessageViewHolder {
		public ImageView image;
		public ProgressBar progress;

		public ImageViewHolder(Releasable state) {
			super(state);
		}
	}

	@Override
	public EntryViewHolder newViewHolder(Releasable state) {
		return new ImageViewHolder(state);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup container, Cursor cursor,
			IEntryTypeProvider.ViewMode mode, Releasable state) {
		View v = inflateLayout(inflater, cursor, R.layout.chat_image_row, mode, state);
		ImageViewHolder holder = (ImageViewHolder) v.getTag();
		holder.bubble = v.findViewById(R.id.message_bubble);
		holder.senderView = v.findViewById(R.id.name);
		holder.textView = v.findViewById(R.id.messages_list_row_text);
		holder.dateView = v.findViewById(R.id.date);
		holder.stateView = v.findViewById(R.id.state_text);
		holder.tinyComponent = v.findViewById(R.id.tiny_component);
		holder.image = v.findViewById(R.id.image);
		holder.progress = v.findViewById(R.id.progress);
		return v;
	}

	@Override
	public void bindText(MessageViewHolder messageHolder, Context context, EventData data, SpanBounds boundsCache) {
		ImageViewHolder holder = (ImageViewHolder) messageHolder;
		ImageAttachmentEventData image = data instanceof ImageAttachmentEventData ? (ImageAttachmentEventData) data
				: new ImageAttachmentEventData(data);
		String caption = image.getCaption();
		holder.textView.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
		bindCaption(holder.textView, caption, boundsCache);
		String path = image.getThumbPath();
		if (!new File(path).exists()) {
			path = TextUtils.isEmpty(image.getSourceThumbPath()) ? image.getSourcePath() : image.getSourceThumbPath();
		}
		boolean shown = !TextUtils.isEmpty(path) && new File(path).exists();
		if (shown) {
			holder.imageLoader.displayImage("file://" + path, holder.image);
		} else {
			holder.image.setImageResource(R.color.transparent);
		}
		boolean transferring = image.isDownloadStarted() || (image.isOutgoing() && image.state == EventData.STATE_PENDING);
		holder.progress.setVisibility(transferring ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(View view, Activity context, Object state) {
		EventData data = ((EntryViewHolder) view.getTag()).data;
		IEventFactory factory = EventFactoryRegistry.getFactory(data.getType(), data.subtype);
		EventData image = factory.copyData(data);
		if (image instanceof ImageAttachmentEventData) {
			((ImageAttachmentEventData) image).setDownloadRequested(true);
		}
		new Thread(() -> factory.open(context.getApplicationContext(), image)).start();
	}
}
