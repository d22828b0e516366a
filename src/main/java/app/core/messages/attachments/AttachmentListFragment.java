package app.core.messages.attachments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.core.content.FileProvider;

import com.callmama.rcs.R;

import java.io.File;

import app.core.BaseFragment2;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.FileEventData;
import unique.packagename.messages.threads.EventTypeFilter;

/**
 * The files or the links of one chat, newest first. A tap opens the link in the browser, or the
 * file (once downloaded) in an app that shows its type.
 */
public class AttachmentListFragment extends BaseFragment2 implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String ARG_FILTER = "filter";
	public static final String ARG_NUMBER = "number";

	public EventTypeFilter filter;
	public String number;
	public SimpleCursorAdapter adapter;

	public static AttachmentListFragment newInstance(EventTypeFilter filter, String number) {
		AttachmentListFragment fragment = new AttachmentListFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_FILTER, filter);
		args.putString(ARG_NUMBER, number);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(filter != null && filter.links ? R.string.tab_links : R.string.tab_docs);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filter = (EventTypeFilter) getArguments().getSerializable(ARG_FILTER);
		number = getArguments().getString(ARG_NUMBER);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Links show the link under the message; files their name under their type.
		String[] from = filter.links ? new String[]{"data1", "data2"} : new String[]{"data3", "data6"};
		adapter = new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_2, null, from,
				new int[]{android.R.id.text1, android.R.id.text2}, 0);
		setListAdapter(adapter);
		setEmptyText(getString(R.string.gallery_empty));
		LoaderManager.getInstance(this).initLoader(filter.ordinal(), null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getContext(), filter.uri, EventsContract.EventColumns.EVENTS_PROJECTION,
				filter.selection, new String[]{number == null ? "" : number}, "timestamp DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = (Cursor) adapter.getItem(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (filter.links) {
			intent.setData(Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow("data2"))));
		} else {
			FileEventData file = new FileEventData(cursor);
			File local = file.getLocalFile();
			if (!local.exists()) {
				Toast.makeText(getContext(), R.string.gallery_not_downloaded, Toast.LENGTH_SHORT).show();
				return;
			}
			Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", local);
			intent.setDataAndType(uri, file.getMimeType());
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getContext(), R.string.gallery_no_app, Toast.LENGTH_SHORT).show();
		}
	}
}
