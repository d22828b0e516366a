/*
 * Drives a group chat message screen: it loads the thread's messages, marks incoming unread ones
 * as read, and reads the member status to choose between the compose bar and a blocked bar. Text
 * search and jump-to-message share one loader chain: loader 3 or 4 finds a matching timestamp,
 * stores it in searchTimestamp and restarts loader 2. Loader 2 counts rows up to that timestamp to
 * pick a list position. Sending, typing indicators, menu actions and the entry view types are also
 * set here for the group chat thread, keyed by the number from sipUri.
 */
package app.chat;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.callmama.rcs.R;

import lib.voip.log.AppLog;
import com.jalvatra.contacts.Contact;

import java.util.Collection;


import app.core.chat.group.GroupChatThreadStore;
import app.chat.attachment.EntryItem;
import app.core.features.policies.PoliciesTable;
import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.GroupChatActivity;

public class ExtraContentFragment extends BaseMessagesFragment {

	/**
	 * Loaders 1 and 2 read these two counts: the messages, and the distinct dates, at or before a
	 * timestamp. onLoadFinished adds them to get a list position.
	 */
	public static final String[] countProjection = new String[] { "count(events._id)", "count(DISTINCT date)" };
	/**
	 * Search loaders 3 and 4 read only the timestamp of each match.
	 */
	public static final String[] timestampProjection = new String[] { "timestamp" };

	/**
	 * Set in bindViews; showBlockedBottomBar hides it.
	 */
	public LinearLayout bottomBarContainer;
	/**
	 * Set in bindViews; shown in place of the compose bar for some member statuses.
	 */
	public LinearLayout blockedBarContainer;

	public static String getUserNumber() {
		return ( (AppSettings) VippieApplication.getSettingsStore() ).getNumber();
	}

	public static String getSelfNumber() {
		return ( (AppSettings) VippieApplication.getSettingsStore() ).getNumber();
	}

	@Override
	public boolean isSyncEnabled() {
		// Returns true only when the preference is on (it defaults to true) and a thread exists
		// for this number whose sync has not finished.
		Activity act = (Activity)this.getActivity();
		SharedPreferences preferences = act.getSharedPreferences(
				"PastSynchronizationPreference", act.MODE_PRIVATE);
		boolean enabled = preferences.getBoolean("EnableToSync",true);
		if (enabled) {
			ThreadData td = GroupChatThreadStore.getInstance().findThread(this.getContext(),sipUri.getNumber());
			if (td!=null && !td.isSyncFinished) {
				return true;
			}else{
				return false;
			}
		} else{
			return false;
		}
	}

	@Override
	public Uri getBackgroundUri() {
		PoliciesTable loader = new PoliciesTable();
		// Reads the background from the policy stored for this group number with the fixed second
		// argument 1.
		Policy policy = loader.getPolicy(sipUri.getNumber(), 1);
		return policy.toUri(policy.backgroundImage);
	}

	@Override
	public IEntryTypeProvider getEntryTypeProvider() {
		return new GroupChatEntryTypeProvider();
	}

	@Override
	public void bindViews(View view) {
		// Runs the base binding first, then looks up the two bottom bar containers from the group
		// chat layout.
		super.bindViews(view);

		blockedBarContainer = (LinearLayout) view.findViewById(R.id.messages_bottom_bar_blocked_container);
		bottomBarContainer = (LinearLayout) view.findViewById(R.id.messages_bottom_bar_container);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		switch (loader.getId()) {

			// message list
			case 0: {
				// Loader 0 feeds the message list through the base class.
				super.onLoadFinished(loader, cursor);

				// mark the new incoming messages of this group as read
				ContentResolver resolver = getActivity().getContentResolver();

				// Queries only to check whether any incoming new messages exist. The update runs
				// only when at least one is found, and each branch closes the cursor.
				Cursor unreadNewMessages = resolver.query(EventsContract.GroupChatColumns.GROUP_CHAT_URI, EventsContract.EventColumns.EVENTS_PROJECTION,
						"number=? AND direction=1 AND new=1", new String[] { sipUri.getNumber() }, null);
				if (unreadNewMessages != null && unreadNewMessages.moveToFirst()) {
					AppLog.Logger.debug("markMessageAsRead count:" + unreadNewMessages.getCount());
					unreadNewMessages.close();
					// Matched rows are set to not new, state 1 and dirty, using the same selection
					// as the query.
					ContentValues values = new ContentValues();
					values.put("new", 0);
					values.put("state", 1);
					values.put("dirty", 1);
					getActivity().getContentResolver().update(EventsContract.GroupChatColumns.GROUP_CHAT_URI, values, "number=? AND direction=1 AND new=1", new String[] { sipUri.getNumber() });

				} else if (unreadNewMessages != null) {
					unreadNewMessages.close();
				}

				break;
			}

			// position counted up to a timestamp, scrolled to smoothly
			case 1: {

				// Position is the message count plus the date count minus one. For example, 10
				// messages across 3 dates gives position 12.
				if (cursor.moveToFirst()) {
					getListView().smoothScrollToPosition(cursor.getInt(0) + cursor.getInt(1) - 1);
				}
				// Stopping the loader keeps later data changes from repeating the jump.
				loader.stopLoading();
				break;
			}
			// position counted up to a timestamp, selected directly
			case 2: {

				if (cursor.moveToFirst()) {
					// Same position arithmetic as case 1, but it jumps straight to the row without
					// scrolling.
					getListView().setSelection(cursor.getInt(0) + cursor.getInt(1) - 1);
				}
				loader.stopLoading();

				break;
			}

			// search towards newer messages
			case 3: {
				// Results are sorted by ascending timestamp, so the first row is the nearest newer
				// match. Its timestamp is kept in searchTimestamp so the next search continues
				// from it.
				if (cursor.moveToFirst()) {
					searchTimestamp = cursor.getLong(0);
					Bundle args = new Bundle();
					args.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", searchTimestamp);
					getLoaderManager().restartLoader(2, args, this);
				} else {
					// No match in this direction, so the user is told and the list stays where it
					// is.
					Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error),
							Toast.LENGTH_LONG).show();
				}
				loader.stopLoading();
				break;
			}

			// search towards older messages
			case 4: {
				// With ascending order, the last row is the nearest older match.
				if (cursor.moveToLast()) {
					searchTimestamp = cursor.getLong(0);
					Bundle args = new Bundle();
					args.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", searchTimestamp);
					getLoaderManager().restartLoader(2, args, this);
				} else {
					Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error),
							Toast.LENGTH_LONG).show();
				}
				loader.stopLoading();
				break;
			}

			default: {
				break;
			}
		}

	}

	@Override
	public void onEmptyClick() {
		GroupChatMemberData.Status memberStatus = getMemberStatus();
		// Only a joined member can open the action picker. A null status, when no thread is found,
		// does nothing.
		if (GroupChatMemberData.Status.JOINED.equals(memberStatus)) {
			this.toggleActionPicker();

		}

	}

	@Override
	public void sendTextMessage(String text) {

		// The reply target is attached before sending, and the reply state is cleared afterwards
		// so the next message is not a reply.
		EventData gesd = GroupChatEventData.create(this.sipUri, text);
		gesd.setReplyTo(this.replyEvent);
		gesd.send(this.getActivity());
		clearReplyState();
	}

	@Override
	public void onComposeFocusChanged(boolean hasFocus) {
		// Read-only threads send no typing indicator.
		if (sipUri.readOnly) {
			return;
		}
		if (this.getActivity() instanceof GroupChatActivity) {
			GroupChatActivity activity = (GroupChatActivity) this.getActivity();
			// Each focus change starts a new thread, so the main thread never blocks on the
			// indicator.
			new Thread(new TypingIndicatorRunnable(activity, hasFocus)).start();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		switch (id) {

			case 0: {
				// Loader 0 gets every event of this group thread in timestamp order.
				return new CursorLoader(getActivity(), EventsContract.GroupChatColumns.GROUP_CHAT_THREAD_URI, EventsContract.EventColumns.THREAD_PROJECTION, "number=?", new String[] { sipUri.getNumber() }, "timestamp");
			}

			case 1: {

				// Loaders 1 and 2 need non-null args. A missing timestamp gives -1, so only rows
				// at or before -1 are counted.
				long time = args.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);
				return new CursorLoader(getActivity(), EventsContract.GroupChatColumns.GROUP_CHAT_URI, countProjection,
						"timestamp<= ? AND number=?", new String[] { String.valueOf(time), sipUri.getNumber() }, "timestamp");
			}

			case 2: {

				long time = args.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);
				return new CursorLoader(getActivity(), EventsContract.GroupChatColumns.GROUP_CHAT_URI, countProjection,
						"timestamp<= ? AND number=?", new String[] { String.valueOf(time), sipUri.getNumber() }, "timestamp");
			}

			case 3: {

				long searchTime = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
				String token = args.getString("EXTRA_SEARCH_TEXT");

				// Matches the token as a substring in a column that depends on subtype: data1,
				// data5 or data2. Only rows strictly newer than the search timestamp are searched.
				return new CursorLoader(getActivity(), EventsContract.GroupChatColumns.GROUP_CHAT_URI, timestampProjection,
						"timestamp> ? AND number=? AND ((data1 like ? AND subtype==0 ) OR (data5 like ? AND subtype==6 ) OR (data1 like ? AND subtype==7 ) OR (data5 like ? AND subtype==2 ) OR (data5 like ? AND subtype==3 ) OR (data2 like ? AND subtype==5 ))", new String[] {
						String.valueOf(searchTime), sipUri.getNumber(), "%" + token + "%", "%" + token + "%", "%" + token + "%", "%" + token + "%", "%" + token + "%", "%" + token + "%"
				}, "timestamp");

			}

			case 4: {

				long searchTime = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
				String token = args.getString("EXTRA_SEARCH_TEXT");

				// Same match as loader 3, but only on rows strictly older than the search
				// timestamp.
				return new CursorLoader(getActivity(), EventsContract.GroupChatColumns.GROUP_CHAT_URI, timestampProjection,
						"timestamp< ? AND number=? AND ((data1 like ? AND subtype==0 ) OR (data5 like ? AND subtype==6 ) OR (data1 like ? AND subtype==7 ) OR (data5 like ? AND subtype==2 ) OR (data5 like ? AND subtype==3 ) OR (data2 like ? AND subtype==5 ))", new String[] {
						String.valueOf(searchTime), sipUri.getNumber(), "%" + token + "%", "%" + token + "%", "%" + token + "%", "%" + token + "%", "%" + token + "%", "%" + token + "%"
				}, "timestamp");
			}

			default: {
				return null;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The group chat items are inflated before the base class handles the menu.
		inflater.inflate(R.menu.gc_messages, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The status is read after the base view is created; showBlockedBottomBar needs bindViews
		// to have set both containers.
		GroupChatMemberData.Status status = getMemberStatus();
		if (status != null) {
			// these member statuses show the blocked bar instead of the compose bar
			int ordinal = status.ordinal();
			// Statuses with ordinal 2 or 3 show the blocked bar. A null status leaves the compose
			// bar as it is.
			if (ordinal == 2 || ordinal == 3) {
				showBlockedBottomBar();
			}
		}

		// Any share intent that started the activity is handled once the view exists.
		handleShareIntent(this.getActivity().getIntent());
		return view;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {

			case R.id.action_messages_attachment: {
				this.onEmptyClick();
				break;
			}

			case R.id.action_messages_search: {
				// The extra fragment is removed before search mode starts.
				popExtraFragment();

				((AppCompatActivity) this.getActivity()).startSupportActionMode(this.searchCallback);

				break;
			}

			case R.id.action_messages_email: {
				this.startActivity(ChatMailer.createIntent(getContext(), this.sipUri, 4, true));
				break;
			}

			case R.id.action_messages_audio_call: {
				CallActivity.startCall(getActivity(), sipUri.getAddress(), false);
				break;
			}

		}

		// Every item, handled here or not, is also passed to the base class, and its result is
		// returned.
		return super.onOptionsItemSelected(menuItem);

	}

	@Override
	public Contact getContact() {
		// No single contact is returned for this screen.
		return null;
	}

	@Override
	public int getLayout() {
		return R.layout.groupchat_messages;
	}

	public final GroupChatMemberData.Status getMemberStatus() {
		// Returns null when no thread exists. Otherwise the thread found for this number is cast
		// to a group chat thread.
		ThreadData td = GroupChatThreadStore.getInstance().findThread(this.getContext(),sipUri.getNumber());
		if ((td != null)) {
			return ( ( (GroupChatThreadData) td).getMyStatus());

		}
		return null;
	}

	public void showBlockedBottomBar() {
		// Requires bindViews to have run first, or both containers are still null.
		bottomBarContainer.setVisibility(View.GONE);
		blockedBarContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean isDirectMode() {
		return false;
	}

	@Override
	public int getEntryType() {
		return 4;
	}

	@Override
	public int getAccountId() {
		return 4;
	}

	/**
	 * Describes group chat entries and gives each entry two view types, using one value read from
	 * the row.
	 */
	public static class GroupChatEntryTypeProvider implements IEntryTypeProvider {

		@Override
		public Collection<EntryItem> getEntries() {

			return EntryProvider.getEntries(EntryProvider.Type.GROUP_CHAT);
		}

		@Override
		public ViewMode getViewMode() {

			return ViewMode.IN_THREAD;
		}

		@Override
		public int getIndex(Integer viewType, Integer entryType, Cursor cursor) {
			// Each entry index is doubled, and column 12 of the row is added. Entry index 3 with a
			// column value of 1 gives 7. This stays within getViewTypeCount only if column 12
			// holds 0 or 1.
			return EntryProvider.indexOfEntry(viewType, entryType,
					EntryProvider.Type.GROUP_CHAT) * 2
					+ cursor.getInt(12);
		}

		@Override
		public EntryItem getEntry(Integer viewType, Integer entryType) {

			return EntryProvider.getEntry(viewType, entryType);
		}

		@Override
		public int getViewTypeCount() {

			// Two view types per group chat entry, which matches the doubling in getIndex.
			return EntryProvider.getEntries(EntryProvider.Type.GROUP_CHAT).size()
					* 2;
		}
	}
}
