package app.core.features.gallery;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.callmama.rcs.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import app.core.GroupChatEventListener;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * The device's pictures (or, with Filter.VIDEO, videos), newest first. Taps pick and unpick up to
 * the picker's maxItems; the send button returns the picked ones to the caller as "multi_uris".
 */
public class MediaPickFragment extends Fragment implements GroupChatEventListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	public enum Filter {
		IMAGE(MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
		VIDEO(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

		public final Uri uri;

		Filter(Uri uri) {
			this.uri = uri;
		}
	}

	public Filter filter = Filter.IMAGE;
	public final LinkedHashSet<Uri> picked = new LinkedHashSet<>();
	public PickAdapter adapter;
	public Button sendButton;

	@Override
	public String getTitle(Context context) {
		return context.getString(filter == Filter.VIDEO ? R.string.tab_video : R.string.tab_images);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_pick_grid, container, false);
		GridView grid = (GridView) view.findViewById(R.id.gallery_grid);
		grid.setEmptyView(view.findViewById(R.id.gallery_empty));
		adapter = new PickAdapter(getContext(), this);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				toggle(ContentUris.withAppendedId(filter.uri, id));
			}
		});
		sendButton = (Button) view.findViewById(R.id.gallery_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		updateSendButton();
		LoaderManager.getInstance(this).initLoader(filter.ordinal(), null, this);
		return view;
	}

	public int getMaxItems() {
		Activity activity = getActivity();
		return activity instanceof MediaPickerActivity ? ((MediaPickerActivity) activity).maxItems : Integer.MAX_VALUE;
	}

	public void toggle(Uri uri) {
		if (picked.contains(uri)) {
			picked.remove(uri);
		} else if (picked.size() >= getMaxItems()) {
			Toast.makeText(getContext(), getString(R.string.gallery_pick_limit, getMaxItems()),
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			picked.add(uri);
		}
		adapter.notifyDataSetChanged();
		updateSendButton();
	}

	public void updateSendButton() {
		sendButton.setEnabled(!picked.isEmpty());
		sendButton.setText(getString(R.string.gallery_send_count, picked.size()));
	}

	public void send() {
		if (picked.isEmpty()) {
			return;
		}
		Intent result = new Intent();
		result.putParcelableArrayListExtra("multi_uris", new ArrayList<>(picked));
		getActivity().setResult(Activity.RESULT_OK, result);
		getActivity().finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getContext(), filter.uri, new String[]{MediaStore.MediaColumns._ID},
				null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/** Thumbnails of the media, the picked ones marked. */
	public static class PickAdapter extends CursorAdapter {
		public final MediaPickFragment fragment;

		public PickAdapter(Context context, MediaPickFragment fragment) {
			super(context, null, 0);
			this.fragment = fragment;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.gallery_grid_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Uri uri = ContentUris.withAppendedId(fragment.filter.uri, cursor.getLong(0));
			ImageView image = (ImageView) view.findViewById(R.id.gallery_item_image);
			AppImageLoader.getInstance().displayImage(uri.toString(), image);
			view.findViewById(R.id.gallery_item_video).setVisibility(
					fragment.filter == Filter.VIDEO ? View.VISIBLE : View.GONE);
			view.setActivated(fragment.picked.contains(uri));
			view.findViewById(R.id.gallery_item_check).setVisibility(
					fragment.picked.contains(uri) ? View.VISIBLE : View.GONE);
		}
	}
}
