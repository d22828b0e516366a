package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.chat.SpanBounds;
import app.store.Releasable;
import app.store.ValueStore;

import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Renders one kind of event as a list row (a chat bubble, a call-log row...). The adapters keep one
 * EntryItem per kind and one state object (createState) per EntryItem; each row view carries an
 * EntryViewHolder as its tag, whose data is the event bound last.
 */
public abstract class EntryItem {

	/** Told when the user taps the time of an entry (to jump to it in its chat). */
	public interface Listener {
		void onTimestamp(EventData data);
	}

	/** Told when a row of the adapter is clicked; the default opens the entry. */
	public interface ClickListener {
		default void onItemClick(EntryItem entry, View view, Activity activity, Object state) {
			entry.onItemClick(view, activity, state);
		}
	}

	public Listener listener;

	public final SimpleDateFormat dateFormat = createDateFormat();

	/** The view holder of a row, kept as the row view's tag. */
	public static class EntryViewHolder {
		public final Releasable state;
		public EventData data;
		public Contact contact;
		public TextView nameView;
		public TextView dateView;
		public ViewGroup tinyComponent;
		public SpanBounds spanBounds;
		public AppImageLoader imageLoader = AppImageLoader.getInstance();
		public IEntryTypeProvider.ViewMode mode = IEntryTypeProvider.ViewMode.COMMON;

		public EntryViewHolder(Releasable state) {
			this.state = state;
		}
	}

	/** The holder of the rows of this kind. */
	public EntryViewHolder newViewHolder(Releasable state) {
		return new EntryViewHolder(state);
	}

	/**
	 * State shared by all rows of this kind in one list (an audio player...); by default a store of
	 * text values the rows look up (contact names...).
	 */
	public Releasable createState() {
		return new ValueStore();
	}

	/** Format of the time shown in a row. */
	public SimpleDateFormat createDateFormat() {
		return new SimpleDateFormat("HH:mm", Locale.getDefault());
	}

	/** Makes the row view for the event at the cursor's position. */
	public abstract View newView(LayoutInflater inflater, ViewGroup container, Cursor cursor,
			IEntryTypeProvider.ViewMode mode, Releasable state);

	/**
	 * Inflates layoutId and tags the view with a new holder of this kind.
	 */
	public final View inflateLayout(LayoutInflater inflater, Cursor cursor, int layoutId,
			IEntryTypeProvider.ViewMode mode, Releasable state) {
		View v = inflater.inflate(layoutId, null, false);
		EntryViewHolder holder = newViewHolder(state);
		holder.mode = mode;
		v.setTag(holder);
		return v;
	}

	/** The event of the cursor's row, as its factory reads it. */
	public EventData createData(Cursor cursor) {
		unique.packagename.events.factory.IEventFactory factory = app.attachment.events.EventFactoryRegistry
				.getFactory(cursor.getInt(6), cursor.getInt(7));
		return factory != null ? factory.fromCursor(cursor) : new EventData(cursor);
	}

	/**
	 * Binds the cursor's row: reads its event into the holder, shows the time and the name.
	 */
	public void bindView(View view, Context context, Cursor cursor, SpanBounds boundsCache, Releasable state) {
		EntryViewHolder holder = (EntryViewHolder) view.getTag();
		holder.data = createData(cursor);
		holder.spanBounds = boundsCache;
		if (holder.dateView != null) {
			holder.dateView.setText(dateFormat.format(new Date(holder.data.timestamp)));
			holder.dateView.setOnClickListener(new JumpToTimestampClickListener(this, holder.data));
		}
		if (holder.nameView != null) {
			String name = holder.contact != null ? holder.contact.displayName : holder.data.name;
			holder.nameView.setText(TextUtils.isEmpty(name) ? holder.data.number : name);
		}
	}

	/**
	 * Shows text in view, with the search match (boundsCache.label) highlighted.
	 */
	public final void bindCaption(TextView view, String text, SpanBounds boundsCache) {
		if (view == null) {
			return;
		}
		if (text == null) {
			text = "";
		}
		if (boundsCache != null && !TextUtils.isEmpty(boundsCache.label)) {
			int start = text.toLowerCase(Locale.getDefault()).indexOf(boundsCache.label.toLowerCase(Locale.getDefault()));
			if (start >= 0) {
				Spannable spannable = new SpannableString(text);
				int color = boundsCache.end != null ? view.getResources().getColor(boundsCache.end) : 0xFFFFFF00;
				spannable.setSpan(new BackgroundColorSpan(color), start, start + boundsCache.label.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				view.setText(spannable);
				return;
			}
		}
		view.setText(text);
	}

	/** The user clicked the row; the default does nothing. */
	public void onItemClick(View view, Activity context, Object state) {
	}
}
