/*
 * List adapter that shows blocked contacts, one row each with avatar, display name and number.
 * Rows are recycled: a row is inflated only when the list passes no convertView, and its child
 * views are stored in a ViewHolder set as the row's tag, so later reuse skips the lookups. The
 * contact list is public and is read on every getCount and getView call, so a caller can change it
 * and then call notifyDataSetChanged to redraw.
 */
package app.blocklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;

import java.util.List;

import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Blocked contact adapter
 */
public class BlockedContactsAdapter extends BaseAdapter {
	public final LayoutInflater inflater;
	/**
	 * The constructor stores the caller's list itself, not a copy, so changes made through either
	 * reference show up here.
	 */
	public List<Contact> contacts;
    public AppImageLoader imageLoader;

	public BlockedContactsAdapter(Context context, List<Contact> blockedContacts) {
        contacts = blockedContacts;
        imageLoader = AppImageLoader.getInstance();
        inflater = LayoutInflater.from(context);
    }

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int i) {
		return contacts.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	/**
	 * Holds a row's child views so that a recycled row needs no findViewById calls.
	 */
	public class ViewHolder {
		public ImageView avatarView;
		public TextView nameView;
		public TextView numberView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
        Contact c = contacts.get(position);
        String name = c.displayName;
        String number = c.getPhone().getNormalizedNumber();

		View row = convertView;
		ViewHolder holder;

		if (row == null) {
			row = inflater.inflate(R.layout.block_list_row, null);
			holder = new ViewHolder();
			holder.avatarView = (ImageView) row.findViewById(R.id.avatar_image);
			holder.nameView = (TextView) row.findViewById(R.id.row_name);
			holder.numberView = (TextView) row.findViewById(R.id.row_number);
			row.setTag(holder);
		} else {
			// Within this adapter, each recycled row already carries a ViewHolder as its tag, set
			// when the row was first inflated.
			holder = (ViewHolder) row.getTag();
		}

        // Name and avatar are loaded only when displayName is non-null; otherwise they are cleared.
        if (c.displayName != null) {
            holder.nameView.setText(name);
            imageLoader.displayPhotoWithSize(c.getPhotoUri(), holder.avatarView, c.displayName, 0);
        } else {
            holder.nameView.setText("");
            holder.avatarView.setImageDrawable(null);
        }

		// The number always gets a leading plus. For example, a normalized number 4412345 is shown
		// as +4412345.
		holder.numberView.setText("+" + number);

		return row;
	}
}
