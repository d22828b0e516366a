package app.core.features.gallery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.callmama.rcs.R;

import java.util.Collection;
import java.util.Collections;

import app.chat.attachment.EntryItem;
import app.chat.attachment.MediaEntry;
import app.core.GroupChatEventListener;
import app.events.adapter.EntryListAdapter;
import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * The pictures, videos and voice notes of one chat (args "number" and "chattype"), newest first, as a
 * grid of MediaEntry cells; a tap opens the cell's entry (the attachment viewer or the audio player).
 */
public class MediaGalleryFragment extends Fragment implements GroupChatEventListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	public static final String SELECTION = "number=? AND subtype IN (2,3,4)";

	public String number;
	public PolicyOptionsChatFragment.ChatType chatType;
	public GridView grid;
	public TextView emptyView;
	public EntryListAdapter adapter;

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.tab_media);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		number = args == null ? null : args.getString("number");
		chatType = args == null ? null : (PolicyOptionsChatFragment.ChatType) args.getSerializable("chattype");

		View view = inflater.inflate(R.layout.gallery_grid, container, false);
		grid = (GridView) view.findViewById(R.id.gallery_grid);
		emptyView = (TextView) view.findViewById(R.id.gallery_empty);
		grid.setEmptyView(emptyView);
		adapter = new EntryListAdapter(getActivity(), new MediaTypes(), null);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				EntryItem entry = adapter.getEntry((Cursor) adapter.getItem(position));
				entry.onItemClick(v, getActivity(), adapter.getState(entry));
			}
		});
		LoaderManager.getInstance(this).initLoader(0, null, this);
		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only a single chat reads the messages table; any other chat type is a group chat.
		Uri uri = chatType == PolicyOptionsChatFragment.ChatType.FREE_CHAT
				? EventsContract.MessageColumns.MESSAGES_URI
				: EventsContract.GroupChatColumns.GROUP_CHAT_URI;
		return new CursorLoader(getContext(), uri, EventsContract.EventColumns.EVENTS_PROJECTION, SELECTION,
				new String[]{number == null ? "" : number}, "timestamp DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/** Every row drawn by one MediaEntry. */
	public static class MediaTypes implements IEntryTypeProvider {

		public final MediaEntry entry = new MediaEntry();

		@Override
		public EntryItem getEntry(Integer eventType, Integer subType) {
			return entry;
		}

		@Override
		public int getIndex(Integer eventType, Integer subType, Cursor cursor) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public Collection<EntryItem> getEntries() {
			return Collections.<EntryItem>singletonList(entry);
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}
	}
}
