/*
 * Chat options fragment for group chats. Three cursor loaders count group chat events for the chat
 * number, and their results fill the images, favorites and events counters. Loader 1 counts events
 * with subtype 2, 3, 4, 6 or 7, loader 2 counts starred events and loader 3 counts subtype 1. A
 * count of zero shows the none string instead of the digit 0.
 */
package app.chatoptions;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.callmama.rcs.R;

import unique.packagename.events.EventsContract;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * Fragment for group chats
 */
public class GroupPolicyOptionsFragment extends PolicyOptionsChatFragment {
	/**
	 * A single count column, so each cursor has one row and column 0 holds the count.
	 */
	public static final String[] EVENT_COUNT_PROJECTION = new String[] { "count(events._id)" };

	@Override
	public ChatType getChatType() {
		return ChatType.GROUP_CHAT;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader id decides which counter is updated; any id other than 1, 2 or 3 is ignored.
		switch (loader.getId()) {
		case 1:
			// An empty cursor leaves the counter's text unchanged.
			if (cursor.moveToFirst()) {
				int numOfImages = cursor.getInt(0);
				if (numOfImages == 0) {
					imagesCountView.setText(R.string.contact_info_none);
				} else {
					imagesCountView.setText(String.valueOf(numOfImages));
				}
			}
			break;
		case 2:
			if (cursor.moveToFirst()) {
				int numOfFavorites = cursor.getInt(0);
				if (numOfFavorites == 0) {
					favoritesCountView.setText(R.string.contact_info_none);
				} else {
					favoritesCountView.setText(String.valueOf(numOfFavorites));
				}
			}
			break;
		case 3:
			if (cursor.moveToFirst()) {
				int numOfEvents = cursor.getInt(0);
				if (numOfEvents == 0) {
					eventsCountView.setText(R.string.contact_info_none);
				} else {
					eventsCountView.setText(String.valueOf(numOfEvents));
				}
			}
			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		switch (id) {
		case 1: {
			// The number is passed as a bound selection argument rather than written into the SQL
			// text. No sort order is given because the result is a single count.
			return new CursorLoader(getActivity(), EventsContract.GroupChatColumns.GROUP_CHAT_URI, EVENT_COUNT_PROJECTION,
					"number=? AND subtype in (2,3,6,7,4)", new String[] { String.valueOf(chatNumber) }, null);
		}
		case 2: {
			return new CursorLoader(getActivity(), EventsContract.GroupChatColumns.GROUP_CHAT_URI, EVENT_COUNT_PROJECTION,
					"number=? AND star=1 AND type in (4,4)", new String[] { String.valueOf(chatNumber) },
					null);
		}
		case 3: {
			return new CursorLoader(getActivity(), EventsContract.GroupChatColumns.GROUP_CHAT_URI, EVENT_COUNT_PROJECTION,
					"number=? AND subtype in (1)", new String[] { String.valueOf(chatNumber) },
					null);
		}
		}
		// Any other id gets no loader.
		return null;
	}
}
