package app.attachment.selection;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callmama.rcs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of the files on the device to attach. A tap returns that file to the calling activity
 * under "key_result_uri"; a long press starts choosing several, which the send action returns
 * under "multi_uris".
 */
public class AttachmentSelection extends Fragment {

	public static class AttachmentItem {
		public final String uri;
		public final String name;
		public final String mimeType;

		public AttachmentItem(String uri, String name, String mimeType) {
			this.uri = uri;
			this.name = name;
			this.mimeType = mimeType;
		}
	}

	public static class SelectionAdapter extends RecyclerView.Adapter<SelectionAdapter.ItemHolder> {
		public final AttachmentSelection fragment;
		public final List<AttachmentItem> items;
		public boolean selectionMode;
		public SparseBooleanArray selectedPositions = new SparseBooleanArray();

		public SelectionAdapter(AttachmentSelection fragment, List<AttachmentItem> items) {
			this.fragment = fragment;
			this.items = items;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_selection_row, parent, false));
		}

		@Override
		public void onBindViewHolder(ItemHolder holder, final int position) {
			AttachmentItem item = items.get(position);
			holder.nameView.setText(item.name);
			holder.typeView.setText(item.mimeType);
			holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
			holder.checkBox.setChecked(selectedPositions.get(position, false));
			holder.itemView.setOnClickListener(new ItemSelectClickListener(this, position, item));
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (!selectionMode) {
						selectionMode = true;
						selectedPositions.put(position, true);
						notifyDataSetChanged();
					}
					return true;
				}
			});
		}

		public ArrayList<Uri> getSelectedUris() {
			ArrayList<Uri> uris = new ArrayList<>();
			for (int i = 0; i < selectedPositions.size(); i++) {
				uris.add(Uri.parse(items.get(selectedPositions.keyAt(i)).uri));
			}
			return uris;
		}

		public static class ItemHolder extends RecyclerView.ViewHolder {
			public final TextView nameView;
			public final TextView typeView;
			public final CheckBox checkBox;

			public ItemHolder(View itemView) {
				super(itemView);
				nameView = (TextView) itemView.findViewById(R.id.name);
				typeView = (TextView) itemView.findViewById(R.id.state);
				checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
			}
		}
	}

	public SelectionAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.attachment_selection, container, false);
		RecyclerView list = (RecyclerView) view.findViewById(R.id.recycler_view);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		adapter = new SelectionAdapter(this, queryFiles());
		list.setAdapter(adapter);
		view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putParcelableArrayListExtra("multi_uris", adapter.getSelectedUris());
				getActivity().setResult(Activity.RESULT_OK, result);
				getActivity().finish();
			}
		});
		return view;
	}

	/**
	 * The device's files, newest first.
	 */
	public List<AttachmentItem> queryFiles() {
		List<AttachmentItem> items = new ArrayList<>();
		Uri filesUri = MediaStore.Files.getContentUri("external");
		Cursor cursor = getContext().getContentResolver().query(filesUri,
				new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
						MediaStore.Files.FileColumns.MIME_TYPE },
				null, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					Uri uri = Uri.withAppendedPath(filesUri, Long.toString(cursor.getLong(0)));
					items.add(new AttachmentItem(uri.toString(), cursor.getString(1), cursor.getString(2)));
				}
			} finally {
				cursor.close();
			}
		}
		return items;
	}
}
