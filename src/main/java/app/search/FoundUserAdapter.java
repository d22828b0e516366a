/*
 * A list adapter that draws each found user as a row with an avatar and two lines of text. The
 * user list is assigned from outside, and mode picks which field leads the row. Recycled rows keep
 * their child views in a ViewHolder tag, so only new rows are inflated. Avatars come either from a
 * thumbnail file in temporary storage or from the image loader's default picture.
 */
package app.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callmama.rcs.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import util.StringUtils;

import unique.packagename.features.search.FoundUser;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class FoundUserAdapter extends BaseAdapter {
	/**
	 * This is null until a result list is assigned from outside. getCount treats null as zero
	 * rows, while getItem and getView index into it directly.
	 */
	public ArrayList<FoundUser> users;
	/**
	 * Selects how getView fills a row. Mode 1 leads with the user name, mode 2 with the phone
	 * number, and mode 3 or any other value goes through bindUserView.
	 */
	public int mode;
	public LayoutInflater inflater;
	public AppImageLoader imageLoader;

	public FoundUserAdapter(Context context, int mode) {
		this.mode = mode;

		this.inflater = LayoutInflater.from(context);
		this.imageLoader = AppImageLoader.getInstance();
	}

	public int getCount() {
		if (this.users != null) {
			return this.users.size();
		}
		return 0;
	}

	public Object getItem(int position) {
		return this.users.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0L;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row is inflated and has its children looked up. A recycled row reuses the
		// holder stored as its tag.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.search_list_row, null);

			holder = new ViewHolder();

			holder.avatarView = ((ImageView) convertView
					.findViewById(R.id.search_row_avatar));
			holder.primaryText = ((TextView) convertView
					.findViewById(R.id.search_first_row));
			holder.secondaryText = ((TextView) convertView
					.findViewById(R.id.search_second_row));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FoundUser user = this.users.get(position);
		switch (mode) {
		case 3:
			return this.bindUserView(user, convertView, holder);

		case 2:
			// Phone number comes first here. The second line falls back from the full name to
			// phone, then email, then country.
			holder.primaryText.setText(user.phoneNumber);
			// When both names are empty this is a single space. A null name appears as the text
			// null, because string concatenation prints null that way.
			String searchRowName = user.firstName + " " + user.lastName;

			if (!StringUtils.isBlank(searchRowName)) {
				holder.secondaryText.setText(searchRowName);
				holder.secondaryText.setVisibility(View.VISIBLE);
			} else {
				if (!StringUtils.isEmpty(user.phoneNumber)) {
					holder.secondaryText.setText(user.phoneNumber);
					holder.secondaryText.setVisibility(View.VISIBLE);
				} else {
					if (!StringUtils.isEmpty(user.email)) {
						holder.secondaryText.setText(user.email);
						holder.secondaryText.setVisibility(View.VISIBLE);
					} else {
						holder.secondaryText.setText(user.country);
						holder.secondaryText.setVisibility(View.VISIBLE);
					}
				}
			}
			// fileExist decides between the stored thumbnail and the loader's default picture.
			if (user.fileExist) {
				loadAvatar(user.login, holder.avatarView, searchRowName);
			} else {
				loadDefaultAvatar(holder.avatarView, searchRowName);

			}

			break;

		case 1:
			// This reads the same element as user above.
			FoundUser vippieIdUser = this.users.get(position);
			holder.primaryText.setText(vippieIdUser.userName);
			holder.primaryText.setVisibility(View.VISIBLE);
			String vippieIdRowName = vippieIdUser.firstName + " "
					+ vippieIdUser.lastName;
			if (!StringUtils.isBlank(vippieIdRowName)) {
				holder.secondaryText.setText(vippieIdRowName);
				holder.secondaryText.setVisibility(View.VISIBLE);
			} else {
				if (!StringUtils.isEmpty(vippieIdUser.phoneNumber)) {
					holder.secondaryText.setText(vippieIdUser.phoneNumber);
					holder.secondaryText.setVisibility(View.VISIBLE);
				} else {
					if (!StringUtils.isEmpty(vippieIdUser.email)) {
						holder.secondaryText.setText(vippieIdUser.email);
						holder.secondaryText.setVisibility(View.VISIBLE);
					} else {
						holder.secondaryText.setText(vippieIdUser.country);
						holder.secondaryText.setVisibility(View.VISIBLE);
					}
				}
			}
			if (vippieIdUser.fileExist) {
				loadAvatar(vippieIdUser.login, holder.avatarView,
						vippieIdRowName);
			} else {

				loadDefaultAvatar(holder.avatarView, vippieIdRowName);
			}

			// Returns directly, so only case 2 reaches the return after the switch.
			return convertView;
		default:
			return bindUserView(user, convertView, holder);
		}

		// Reached only from case 2, because cases 1, 3 and default all return inside the switch.
		return convertView;
	}

	/**
	 * Shared by mode 3 and the default mode. Email goes on the second line and the full name on
	 * the first. A blank name leaves the first line as it is and instead sets the second line to
	 * phone, email or country, in that order.
	 */
	public final View bindUserView(FoundUser user, View convertView, ViewHolder holder) {

		holder.secondaryText.setText(user.email);
		String rowName = user.firstName + " " + user.lastName;
		if (!StringUtils.isBlank(rowName)) {
			holder.primaryText.setText(rowName);
			holder.primaryText.setVisibility(View.VISIBLE);
		} else {
			if (!StringUtils.isEmpty(user.phoneNumber)) {
				holder.secondaryText.setText(user.phoneNumber);

				holder.secondaryText.setVisibility(View.VISIBLE);
			} else {
				if (!StringUtils.isEmpty(user.email)) {
					holder.secondaryText.setText(user.email);
					holder.secondaryText.setVisibility(View.VISIBLE);
				} else {
					holder.secondaryText.setText(user.country);
					holder.secondaryText.setVisibility(View.VISIBLE);
				}
			}
		}

		if (user.fileExist) {
			loadAvatar(user.login, holder.avatarView, rowName);
		} else {
			loadDefaultAvatar(holder.avatarView, rowName);
		}

		return convertView;

	}

	/**
	 * An empty login does nothing. Otherwise it builds the path from the temp directory and the
	 * login; for login "abc" that is the temp directory followed by "abc_thumbnail.jpg". It
	 * decodes that file to show it at once, then hands the same path to the image loader. A
	 * missing file falls back to the loader with an empty path, just as loadDefaultAvatar does.
	 */
	public final void loadAvatar(String login, ImageView avatarView, String name) {
		if (!TextUtils.isEmpty(login)) {
			try {
				String logPath = StorageUtils.getDirectory("temp/");
				String facePath = logPath + login + "_thumbnail.jpg";
				InputStream stream = new BufferedInputStream(
						new FileInputStream(facePath));
				Bitmap b;
				try {
					b = BitmapFactory.decodeStream(stream);
				} finally {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// A file that exists but cannot be decoded yields null and leaves the view's image
				// unchanged.
				if (b != null) {
					avatarView.setImageBitmap(b);

					imageLoader.displayPhotoWithSize(facePath, avatarView, name, 0);

				}
			} catch (FileNotFoundException e) {

				imageLoader.displayPhotoWithSize("",avatarView,name, 0);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Passes an empty path, the same call loadAvatar makes when the thumbnail file is missing.
	 */
	public final void loadDefaultAvatar(ImageView avatarView, String name) {

		
		imageLoader.displayPhotoWithSize("",avatarView,name, 0);
	}

	/**
	 * Holds a row's child views, looked up once at inflation and kept as the row's tag so recycled
	 * rows skip findViewById.
	 */
	public static class ViewHolder {

		public TextView primaryText;
		public TextView secondaryText;
		public ImageView avatarView;

	}
}
