package core.app.datausage;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.SimpleAdapter;

import androidx.fragment.app.ListFragment;

import com.callmama.rcs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.features.AppComponent;
import unique.packagename.VippieApplication;
import unique.packagename.util.StorageUtils;

/**
 * What the app keeps on the device. KEY_MODE 0 counts the chat messages by kind (texts,
 * pictures and videos, voice notes, files, locations); KEY_MODE 1 gives the space the received and
 * sent media take, folder by folder. refresh() counts again.
 */
public class DataUsageFragment extends ListFragment {

	public static final String KEY_MODE = "KEY_MODE";

	/** Chat subtypes counted in mode 0, and the label of each. */
	public static final int[] SUBTYPES = {0, 2, 4, 6, 1};
	public static final int[] SUBTYPE_LABELS = {R.string.data_usage_texts, R.string.data_usage_media,
			R.string.data_usage_audio, R.string.data_usage_files, R.string.data_usage_locations};

	/** Storage folders measured in mode 1, and the label of each. */
	public static final String[] FOLDERS = {"images", "videos", "audio", "files"};
	public static final int[] FOLDER_LABELS = {R.string.data_usage_images, R.string.data_usage_videos,
			R.string.data_usage_audio, R.string.data_usage_files};

	public int mode;
	public final List<Map<String, String>> rows = new ArrayList<>();
	public SimpleAdapter adapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mode = getArguments() == null ? 0 : getArguments().getInt(KEY_MODE, 0);
		adapter = new SimpleAdapter(getContext(), rows, android.R.layout.simple_list_item_2,
				new String[]{"label", "value"}, new int[]{android.R.id.text1, android.R.id.text2});
		setListAdapter(adapter);
		refresh();
	}

	public void refresh() {
		new CountTask().execute();
	}

	/** One row per kind: the label and the count or size. Runs off the main thread. */
	public List<Map<String, String>> count() {
		List<Map<String, String>> result = new ArrayList<>();
		Context context = getContext();
		if (context == null) {
			return result;
		}
		if (mode == 0) {
			for (int i = 0; i < SUBTYPES.length; i++) {
				result.add(row(context.getString(SUBTYPE_LABELS[i]), String.valueOf(countMessages(SUBTYPES[i]))));
			}
		} else {
			long total = 0;
			for (int i = 0; i < FOLDERS.length; i++) {
				long size = size(new File(StorageUtils.getDirectory(FOLDERS[i])));
				total += size;
				result.add(row(context.getString(FOLDER_LABELS[i]), Formatter.formatFileSize(context, size)));
			}
			result.add(row(context.getString(R.string.data_usage_total), Formatter.formatFileSize(context, total)));
		}
		return result;
	}

	public static long countMessages(int subtype) {
		Cursor cursor = ((AppComponent) VippieApplication.getComponentHolder()).getDatabase().getReadableDatabase()
				.rawQuery("SELECT count(*) FROM events WHERE type IN (3, 4) AND subtype = ? AND deleted = 0",
						new String[]{String.valueOf(subtype)});
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	public static long size(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long total = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				total += size(child);
			}
		}
		return total;
	}

	private static Map<String, String> row(String label, String value) {
		Map<String, String> row = new HashMap<>();
		row.put("label", label);
		row.put("value", value);
		return row;
	}

	public class CountTask extends AsyncTask<Void, Void, List<Map<String, String>>> {
		@Override
		protected List<Map<String, String>> doInBackground(Void... params) {
			return count();
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> result) {
			if (!isAdded()) {
				return;
			}
			rows.clear();
			rows.addAll(result);
			adapter.notifyDataSetChanged();
		}
	}
}
