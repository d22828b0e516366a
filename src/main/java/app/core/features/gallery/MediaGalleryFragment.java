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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.callmama.rcs.R;

import java.io.File;

import app.core.GroupChatEventListener;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.views.ImageViewer;
import unique.packagename.features.views.VideoViewer;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * The pictures and videos of one chat (args "number" and "chattype"), newest first, as a grid of
 * thumbnails. A tap opens the downloaded file in the image or video viewer.
 */
public class MediaGalleryFragment extends Fragment implements GroupChatEventListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	public static final String SELECTION = "number=? AND subtype=" + ImageAttachmentEventData.SUBTYPE;

	public String number;
	public PolicyOptionsChatFragment.ChatType chatType;
	public GridView grid;
	public TextView emptyView;
	public MediaAdapter adapter;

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
		adapter = new MediaAdapter(getContext());
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				open((Cursor) adapter.getItem(position));
			}
		});
		LoaderManager.getInstance(this).initLoader(0, null, this);
		return view;
	}

	public void open(Cursor cursor) {
		ImageAttachmentEventData data = new ImageAttachmentEventData(cursor);
		File file = data.getLocalFile();
		if (!file.exists()) {
			Toast.makeText(getContext(), R.string.gallery_not_downloaded, Toast.LENGTH_SHORT).show();
			return;
		}
		Uri uri = Uri.fromFile(file);
		String mime = data.getMimeType();
		if (mime != null && mime.startsWith("video")) {
			startActivity(VideoViewer.newVideoIntent(getContext(), uri));
		} else {
			startActivity(ImageViewer.newImageIntent(getContext(), uri));
		}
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

	/** A square thumbnail per picture or video, from its local file or its downloaded preview. */
	public static class MediaAdapter extends CursorAdapter {

		public MediaAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.gallery_grid_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageAttachmentEventData data = new ImageAttachmentEventData(cursor);
			File file = data.getLocalFile();
			String thumb = data.getSourceThumbPath();
			String source = file.exists() ? file.getPath() : thumb;
			ImageView image = (ImageView) view.findViewById(R.id.gallery_item_image);
			if (source == null || source.length() == 0) {
				image.setImageResource(R.drawable.gallery_placeholder);
			} else {
				AppImageLoader.getInstance().displayImage(Uri.fromFile(new File(source)).toString(), image);
			}
			String mime = data.getMimeType();
			view.findViewById(R.id.gallery_item_video).setVisibility(
					mime != null && mime.startsWith("video") ? View.VISIBLE : View.GONE);
		}
	}
}
