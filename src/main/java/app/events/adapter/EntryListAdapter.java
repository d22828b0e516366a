package app.events.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.LinkedHashMap;

import app.chat.SpanBounds;
import app.chat.attachment.EntryItem;
import app.store.Releasable;
import app.store.ValueStore;

import unique.packagename.events.entry.IEntryTypeProvider;

/**
 * Shows a cursor of events (columns of EventsContract, type in column 6 and subtype in 7) with the
 * EntryItem the type provider names for each row. Each EntryItem gets one state object (renderers)
 * for the adapter's lifetime; spanBounds carries the search text to highlight.
 */
public class EntryListAdapter extends CursorAdapter {

	public final IEntryTypeProvider typeProvider;
	public final SpanBounds spanBounds;
	public final LayoutInflater inflater;
	public final LinkedHashMap<EntryItem, Releasable> renderers = new LinkedHashMap<>();
	/** The state of rows whose entry has none of its own. */
	public final Releasable defaultRenderer = new ValueStore();
	public EntryItem.ClickListener itemClickListener;

	public EntryListAdapter(Context context, IEntryTypeProvider typeProvider, SpanBounds spanBounds) {
		super(context, null, 0);
		this.typeProvider = typeProvider;
		this.spanBounds = spanBounds;
		this.inflater = LayoutInflater.from(context);
		for (EntryItem entry : typeProvider.getEntries()) {
			if (entry != null && !renderers.containsKey(entry)) {
				Releasable state = entry.createState();
				renderers.put(entry, state != null ? state : defaultRenderer);
			}
		}
	}

	/** The entry of the cursor's current row. */
	public EntryItem getEntry(Cursor cursor) {
		return typeProvider.getEntry(cursor.getInt(6), cursor.getInt(7));
	}

	public Releasable getState(EntryItem entry) {
		Releasable state = renderers.get(entry);
		return state != null ? state : defaultRenderer;
	}

	@Override
	public int getViewTypeCount() {
		return Math.max(1, typeProvider.getViewTypeCount());
	}

	@Override
	public int getItemViewType(int position) {
		Cursor cursor = (Cursor) getItem(position);
		if (cursor == null) {
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}
		int index = typeProvider.getIndex(cursor.getInt(6), cursor.getInt(7), cursor);
		return index < 0 || index >= getViewTypeCount() ? AdapterView.ITEM_VIEW_TYPE_IGNORE : index;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		EntryItem entry = getEntry(cursor);
		return entry.newView(inflater, parent, cursor, typeProvider.getViewMode(), getState(entry));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		EntryItem entry = getEntry(cursor);
		entry.bindView(view, context, cursor, spanBounds, getState(entry));
	}

	/** Releases the states and the cursor. */
	public void close() {
		for (Releasable state : renderers.values()) {
			state.destroy();
		}
		changeCursor(null);
	}
}
