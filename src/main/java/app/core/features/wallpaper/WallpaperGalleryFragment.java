package app.core.features.wallpaper;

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
import android.widget.GridView;
import android.widget.ImageView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.callmama.rcs.R;

import java.io.File;

import app.core.features.policies.PoliciesTable;
import unique.packagename.features.policies.Policy;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * The device's pictures to choose a chat background from. The picture becomes the background of
 * the chat of the screen's "contactnumber" and "chattype" extras, or of all chats
 * ("settings_global") without them; the choice is returned as the result's data.
 */
public class WallpaperGalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String GLOBAL = "settings_global";

	public CursorAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_grid, container, false);
		GridView grid = (GridView) view.findViewById(R.id.gallery_grid);
		grid.setEmptyView(view.findViewById(R.id.gallery_empty));
		adapter = new CursorAdapter(getContext(), null, 0) {
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return LayoutInflater.from(context).inflate(R.layout.gallery_grid_item, parent, false);
			}

			@Override
			public void bindView(View item, Context context, Cursor cursor) {
				Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
				AppImageLoader.getInstance().displayImage(uri.toString(),
						(ImageView) item.findViewById(R.id.gallery_item_image));
				item.findViewById(R.id.gallery_item_video).setVisibility(View.GONE);
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// the chat loads its background from a file, so the picture's file is what is kept
				choose(Uri.fromFile(new File(((Cursor) adapter.getItem(position)).getString(1))));
			}
		});
		LoaderManager.getInstance(this).initLoader(0, null, this);
		return view;
	}

	/** Makes the picture the background of the screen's chat (or of all chats) and closes. */
	public void choose(Uri picture) {
		Activity activity = getActivity();
		Intent intent = activity.getIntent();
		String number = intent.getStringExtra("contactnumber");
		Object chatType = intent.getSerializableExtra("chattype");
		Policy policy;
		if (number == null) {
			policy = new PoliciesTable().getPolicy(GLOBAL, 0);
		} else {
			policy = new PoliciesTable().getPolicy(number,
					chatType == PolicyOptionsChatFragment.ChatType.FREE_CHAT ? 0 : 1);
		}
		policy.setBackgroundImage(picture.toString(), false);
		policy.save();
		activity.setResult(Activity.RESULT_OK, new Intent().setData(picture));
		activity.finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA}, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
}
