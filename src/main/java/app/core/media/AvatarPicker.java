package app.core.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import java.io.File;
import java.io.IOException;

import unique.packagename.util.StorageUtils;

/**
 * Lets the user choose a group picture from the gallery, or remove the current one. The picked
 * image is copied to a file of its own and handed to the listener.
 */
public class AvatarPicker {

	public static final int REQUEST_PICK_IMAGE = 31;

	/**
	 * What a screen that edits a group's subject and picture does with the user's choices.
	 */
	public interface GroupInfoListener {
		void onDone();

		void onCancelled();

		void setSubject(String subject);

		void deleteGroupImage();

		void saveGroupImage(String path);
	}

	public final Fragment fragment;
	public final GroupInfoListener listener;

	public AvatarPicker(Fragment fragment, GroupInfoListener listener) {
		this.fragment = fragment;
		this.listener = listener;
	}

	/**
	 * Offers the gallery and, when the group has a picture, its removal.
	 */
	public void show(boolean hasImage) {
		final Activity activity = fragment.getActivity();
		CharSequence[] items = hasImage
				? new CharSequence[] { activity.getString(R.string.gc_avatar_pick), activity.getString(R.string.gc_avatar_remove) }
				: new CharSequence[] { activity.getString(R.string.gc_avatar_pick) };
		new AlertDialog.Builder(activity)
				.setTitle(R.string.gc_avatar_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							pickFromGallery();
						} else {
							listener.deleteGroupImage();
						}
					}
				})
				.show();
	}

	public void pickFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		try {
			fragment.startActivityForResult(intent, REQUEST_PICK_IMAGE);
		} catch (ActivityNotFoundException e) {
			Log.e("AvatarPicker", "no gallery", e);
		}
	}

	/**
	 * True when the result was the picker's; the image is then copied and passed on.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PICK_IMAGE) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			File file = new File(StorageUtils.getDirectory("avatars/"), "picked_" + System.currentTimeMillis() + ".jpg");
			try {
				StorageUtils.copyToFile(fragment.getActivity(), uri, file);
				listener.saveGroupImage(file.getPath());
			} catch (IOException e) {
				Log.e("AvatarPicker", "cannot copy " + uri, e);
				Toast.makeText(fragment.getActivity(), "The picture could not be read", Toast.LENGTH_LONG).show();
			}
		}
		return true;
	}
}
