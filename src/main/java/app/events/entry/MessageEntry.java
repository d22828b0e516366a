package app.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callmama.rcs.R;

import java.util.regex.Matcher;

import app.chat.EmoticonImageGetter;
import app.chat.Emoticons;
import app.chat.SpanBounds;
import app.contact.info.ContactRepository;
import app.chat.attachment.EntryItem;
import app.store.Releasable;

import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import util.StringUtils;

/**
 * A chat text message: a bubble on the right for a sent message, on the left for a received one,
 * with its time and its delivery state (a tick for sent, two for delivered, "read" once read).
 */
public class MessageEntry extends EntryItem {

	public static class MessageViewHolder extends EntryViewHolder {
		public LinearLayout bubble;
		public TextView senderView;
		public TextView textView;
		public TextView stateView;

		public MessageViewHolder(Releasable state) {
			super(state);
		}
	}

	@Override
	public EntryViewHolder newViewHolder(Releasable state) {
		return new MessageViewHolder(state);
	}

	/** The row of a thread in the thread list: its peer, last message, time and unread count. */
	public static class ThreadViewHolder extends MessageViewHolder {
		public ImageView avatarView;
		public TextView unreadView;

		public ThreadViewHolder(Releasable state) {
			super(state);
		}
	}

	/** Column of the thread's name in the thread projections of EventsContract. */
	public static final int THREAD_NAME_COLUMN = 37;
	/** Column of the unread count ("sum(new)") of the grouped thread query. */
	public static final int UNREAD_COLUMN = 18;

	@Override
	public View newView(LayoutInflater inflater, ViewGroup container, Cursor cursor,
			IEntryTypeProvider.ViewMode mode, Releasable state) {
		if (mode == IEntryTypeProvider.ViewMode.COMMON) {
			View v = inflater.inflate(R.layout.messages_thread_row, null, false);
			ThreadViewHolder holder = new ThreadViewHolder(state);
			holder.mode = mode;
			v.setTag(holder);
			holder.avatarView = v.findViewById(R.id.contact_avatar_image);
			holder.nameView = v.findViewById(R.id.name);
			holder.textView = v.findViewById(R.id.messages_list_row_text);
			holder.dateView = v.findViewById(R.id.date);
			holder.unreadView = v.findViewById(R.id.unread_count);
			holder.stateView = v.findViewById(R.id.state_text);
			return v;
		}
		View v = inflateLayout(inflater, cursor, R.layout.chat_message_row, mode, state);
		MessageViewHolder holder = (MessageViewHolder) v.getTag();
		holder.bubble = v.findViewById(R.id.message_bubble);
		holder.senderView = v.findViewById(R.id.name);
		holder.textView = v.findViewById(R.id.messages_list_row_text);
		holder.dateView = v.findViewById(R.id.date);
		holder.stateView = v.findViewById(R.id.state_text);
		holder.tinyComponent = v.findViewById(R.id.tiny_component);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor, SpanBounds boundsCache, Releasable state) {
		if (view.getTag() instanceof ThreadViewHolder) {
			bindThread((ThreadViewHolder) view.getTag(), context, cursor, boundsCache);
			return;
		}
		super.bindView(view, context, cursor, boundsCache, state);
		MessageViewHolder holder = (MessageViewHolder) view.getTag();
		EventData data = holder.data;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.bubble.getLayoutParams();
		params.gravity = data.isOutgoing() ? Gravity.END : Gravity.START;
		holder.bubble.setLayoutParams(params);
		holder.bubble.setBackgroundResource(data.isOutgoing() ? R.color.messages_outgoing_row_bg
				: R.color.messages_incoming_row_bg);
		bindText(holder, context, data, boundsCache);
		holder.senderView.setVisibility(data.isGroupChat() && data.isIncoming() ? View.VISIBLE : View.GONE);
		holder.senderView.setText(data.gcFrom);
		holder.stateView.setVisibility(data.isOutgoing() ? View.VISIBLE : View.GONE);
		holder.stateView.setText(stateText(context, data));
	}

	/** Binds a row of the thread list from the grouped thread cursor. */
	public void bindThread(ThreadViewHolder holder, Context context, Cursor cursor, SpanBounds boundsCache) {
		EventData data = createData(cursor);
		holder.data = data;
		holder.spanBounds = boundsCache;
		String name = cursor.getColumnCount() > THREAD_NAME_COLUMN ? cursor.getString(THREAD_NAME_COLUMN) : null;
		if (data.getType() != EventData.TYPE_GROUP_CHAT) {
			holder.contact = ((ContactRepository) StringUtils.contactSource).getContact(data.number, null, false);
			if (holder.contact != null && !TextUtils.isEmpty(holder.contact.displayName)) {
				name = holder.contact.displayName;
			}
		}
		if (TextUtils.isEmpty(name)) {
			name = TextUtils.isEmpty(data.name) ? data.number : data.name;
		}
		bindCaption(holder.nameView, name, boundsCache);
		holder.imageLoader.displayPhotoWithSize(holder.contact != null ? holder.contact.getPhotoUri() : null,
				holder.avatarView, name, 0);
		bindText(holder, context, data, null);
		holder.dateView.setText(android.text.format.DateUtils.getRelativeTimeSpanString(context, data.timestamp));
		int unread = cursor.getInt(UNREAD_COLUMN);
		holder.unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
		holder.unreadView.setText(Integer.toString(unread));
		holder.stateView.setVisibility(data.isOutgoing() ? View.VISIBLE : View.GONE);
		holder.stateView.setText(stateText(context, data));
	}

	/** Shows the text of the message, its emoticon texts drawn as their icons. */
	public void bindText(MessageViewHolder holder, Context context, EventData data, SpanBounds boundsCache) {
		bindCaption(holder.textView, data.getContent(), boundsCache);
		SpannableString text = new SpannableString(holder.textView.getText());
		EmoticonImageGetter icons = new EmoticonImageGetter(context);
		Matcher matcher = Emoticons.emoticonPattern.matcher(text);
		while (matcher.find()) {
			Drawable icon = icons.getDrawable(matcher.group(1));
			if (icon != null) {
				text.setSpan(new ImageSpan(icon), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		holder.textView.setText(text);
	}

	/** The delivery state of a sent message. */
	public static String stateText(Context context, EventData data) {
		if (data.isFailed()) {
			return context.getString(R.string.message_state_failed);
		}
		if (data.state == EventData.STATE_PENDING) {
			return context.getString(R.string.message_state_pending);
		}
		switch (data.status) {
			case 3:
				return context.getString(R.string.message_state_read);
			case 2:
				return context.getString(R.string.message_state_delivered);
			default:
				return context.getString(R.string.message_state_sent);
		}
	}
}
