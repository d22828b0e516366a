package app.chat.picker;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import unique.packagename.messages.picker.MessageActionPickerItem;
import unique.packagename.messages.picker.MessageActionPickerTypes;

/**
 * The panel of things to attach to a message (gallery, photo, video, location, contact, document),
 * shown under the chat. The items come as the parcelable list "EXTRA_MENU_LIST"; a tap hands the
 * item's type to the listener.
 */
public class MessageActionPickerFragment extends Fragment {

	/** Told which item the user picked. */
	public interface Listener {
		void onActionPicked(MessageActionPickerTypes type);
	}

	public static final int COLUMNS = 3;

	public Listener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridLayout grid = new GridLayout(getContext());
		grid.setColumnCount(COLUMNS);
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		grid.setPadding(padding, padding, padding, padding);
		ArrayList<MessageActionPickerItem> items = getArguments() != null
				? getArguments().<MessageActionPickerItem>getParcelableArrayList("EXTRA_MENU_LIST") : null;
		if (items != null) {
			int width = getResources().getDisplayMetrics().widthPixels / COLUMNS - padding;
			for (final MessageActionPickerItem item : items) {
				TextView cell = new TextView(getContext());
				cell.setText(item.type.idName);
				cell.setCompoundDrawablesWithIntrinsicBounds(0, item.type.idIcon, 0, 0);
				cell.setGravity(Gravity.CENTER);
				cell.setPadding(padding / 2, padding, padding / 2, padding);
				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onActionPicked(item.type);
						}
					}
				});
				GridLayout.LayoutParams params = new GridLayout.LayoutParams();
				params.width = width;
				grid.addView(cell, params);
			}
		}
		return grid;
	}
}
