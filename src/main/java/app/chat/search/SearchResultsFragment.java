package app.chat.search;

import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.chat.SpanBounds;
import app.chat.attachment.EntryItem;
import app.core.BaseListFragment;
import app.events.adapter.EntryListAdapter;

import com.callmama.rcs.R;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;

/**
 * The results of the search of the thread list: loader 0 the chat messages whose text holds the
 * query, 1 the group chat messages, 2 the chats whose peer's name or number holds it, 3 the group
 * chats whose name holds it. The four results are shown one after the other, the query highlighted.
 */
public class SearchResultsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/** What the user searches for. */
	public static class SearchFilter {
		public String query = "";
	}

	public final SearchFilter contactsFilter = new SearchFilter();
	public final SpanBounds messagesHighlight = new SpanBounds(R.style.searchTextHiglight, null);
	public final Cursor[] results = new Cursor[4];
	public EntryListAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new EntryListAdapter(getActivity(), new ResultTypes(), messagesHighlight);
		setListAdapter(adapter);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String like = "%" + (contactsFilter.query == null ? "" : contactsFilter.query) + "%";
		switch (id) {
			case 0:
				return new CursorLoader(getActivity(), EventsContract.EventColumns.EVENTS_THREAD_URI,
						EventsContract.EventColumns.THREAD_PROJECTION, "type=3 AND subtype=0 AND data1 LIKE ?",
						new String[] { like }, "timestamp DESC");
			case 1:
				return new CursorLoader(getActivity(), EventsContract.EventColumns.EVENTS_THREAD_URI,
						EventsContract.EventColumns.THREAD_PROJECTION, "type=4 AND subtype=0 AND data1 LIKE ?",
						new String[] { like }, "timestamp DESC");
			case 2:
				return new CursorLoader(getActivity(), EventsContract.EventColumns.EVENTS_GROUP_BY_NAME_URI,
						EventsContract.EventColumns.THREAD_PROJECTION,
						"type=3 AND (display_name LIKE ? OR number LIKE ? OR th_name LIKE ?)",
						new String[] { like, like, like }, "timestamp DESC");
			default:
				return new CursorLoader(getActivity(), EventsContract.EventColumns.EVENTS_GROUP_BY_NAME_URI,
						EventsContract.EventColumns.THREAD_PROJECTION, "type=4 AND th_name LIKE ?",
						new String[] { like }, "timestamp DESC");
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int id = loader.getId();
		if (id >= 0 && id < results.length) {
			results[id] = data;
		}
		if (adapter != null) {
			// MergeCursor takes its columns from the first cursor: only the results that arrived
			List<Cursor> arrived = new ArrayList<>();
			for (Cursor result : results) {
				if (result != null) {
					arrived.add(result);
				}
			}
			adapter.swapCursor(new MergeCursor(arrived.toArray(new Cursor[0])));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int id = loader.getId();
		if (id >= 0 && id < results.length) {
			results[id] = null;
		}
		if (adapter != null) {
			adapter.swapCursor(null);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		EventData data = ((EntryItem.EntryViewHolder) v.getTag()).data;
		if (data == null || TextUtils.isEmpty(data.number)) {
			return;
		}
		if (data.getType() == EventData.TYPE_GROUP_CHAT) {
			startActivity(GroupChatActivity.createIntent(getActivity(), data.number));
		} else {
			startActivity(MessagesFragmentActivity.createIntent(getActivity(), data.getRemoteUri(), null));
		}
	}

	/** Message rows as in a chat, searched text highlighted. */
	public static class ResultTypes implements IEntryTypeProvider {

		@Override
		public EntryItem getEntry(Integer eventType, Integer subType) {
			return EntryProvider.getEntry(eventType, subType);
		}

		@Override
		public int getIndex(Integer eventType, Integer subType, Cursor cursor) {
			return EntryProvider.indexOfEntry(eventType, subType, EntryProvider.Type.ALL);
		}

		@Override
		public int getViewTypeCount() {
			return EntryProvider.getEntries(EntryProvider.Type.ALL).size();
		}

		@Override
		public Collection<EntryItem> getEntries() {
			return EntryProvider.getEntries(EntryProvider.Type.ALL);
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.STARRED;
		}
	}
}
