/*
 * Shows chat threads from the grouped events provider and lets the user open one, pick one, or
 * pick several, depending on the pick mode. newInstance stores the filter, pick mode and archive
 * flag as arguments. onCreateView reads them, builds the adapter and the FAB menu, and starts a
 * loader whose id is the filter ordinal. onCreateLoader turns that id back into a WHERE clause,
 * and onLoadFinished swaps the resulting cursor into the adapter. Between onResume and onPause the
 * fragment receives unread-count and sync broadcasts and typing notifications, and between onStart
 * and onStop it receives transfer progress from EventBus.
 */
package app.chat;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import app.core.BaseListFragment;
import app.account.AccountAuthenticator;
import app.chat.search.SearchResultsFragment;
import app.chat.select.MultiThreadSelectedListener;
import app.core.cleanup.EventCleanupHelper;
import app.events.ThreadsContract;
import app.events.adapter.EntryListAdapter;
import app.chat.attachment.EntryItem;
import app.events.entry.GroupChatNotificationEntry;
import app.events.entry.MessageEntry;
import events.sync2.EventsSyncService;
import app.core.features.policies.PoliciesTable;
import app.sip.core.UriReadyListener;
import app.ui.fab.FabMenu;
import app.ui.fab.FabMenuPreDrawListener;
import app.ui.fab.FabMenuToggleListener;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.callmama.rcs.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import androidx.appcompat.app.AlertDialog;

import lib.voip.log.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.Progress;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.features.archive.ArchivedEventsActivity;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessageCreateActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;
import unique.packagename.sip.SipManager;
import unique.packagename.sip.SipMessagesManager;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Provides functionality to display message threads (grouped messages) and let the user select the one to show.
 */
public class MsgThreadsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks, UriReadyListener {

	/**
	 * Built once in the static block below. It is the thread projection with the "new" column
	 * replaced by "sum(new)", so each grouped thread row carries the total unread count of its
	 * events.
	 */
	public static final String[] projection;

	/**
	 * Created in onCreateView and closed in onDestroy. The other callbacks assume it exists.
	 */
	public EntryListAdapter adapter;
	/**
	 * Stays null in the archived view and in pick modes, because no FAB menu is built there.
	 * hideFabMenu checks for null.
	 */
	public FabMenu fabMenu;
	/**
	 * Sync-in-progress bar, toggled by onResume, syncReceiver and the retry button of the
	 * sync-failed dialog.
	 */
	public RelativeLayout infoBar;
	/**
	 * Transfer progress bar driven by onProgressChanged.
	 */
	public RelativeLayout httpInfoBar;
	public TextView httpInfoText;
	public RelativeLayout fabContainer;
	/**
	 * Set from the arguments in onCreateView. It selects "th_archive = 1" or "th_archive is not 1"
	 * in every query, and in the archived view no options menu is requested.
	 */
	public boolean isArchived = false;
	public MsgThreadsPickMode pickMode = MsgThreadsPickMode.NORMAL;
	/**
	 * Its ordinal doubles as the loader id, which onCreateLoader maps back to a filter.
	 */
	public MsgThreadsFilter filter = MsgThreadsFilter.ALL;
	/**
	 * Created lazily the first time the search item is expanded in NORMAL mode. The query listener
	 * relies on that expansion having happened first.
	 */
	public SearchResultsFragment searchFragment;
	public TextView emptyView;
	/**
	 * Registered in onCreateView only when both contacts permissions are granted. It is
	 * unregistered in onDestroyView.
	 */
	public AdapterRefreshObserver contentObserver;
	public BroadcastReceiver unreadCountReceiver = new UnreadCountReceiver();
	/**
	 * Shared with the adapter for highlighting. A non-empty label also makes onCreateLoader switch
	 * to a text search that ignores the filter.
	 */
	public SpanBounds searchHighlight;
	/**
	 * Rows chosen in MULTIPLE mode, keyed by adapter row id. The map outlives cursor swaps, so
	 * swapCursor can re-check those rows after a reload.
	 */
	public Map<Long, EventData> selectedEvents = new HashMap<Long, EventData>();
	/**
	 * Passed to resolve for a "start" typing state. Each message it delivers carries the remote
	 * SipUri in obj and the group id in arg1. Handling a message clears that chat's typing state
	 * and redraws the list. onUriReady cancels pending messages by their what value when typing
	 * stops.
	 */
	public Handler typingHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			SipUri entity = (SipUri) msg.obj;
			// Group id -1 becomes "-1", which is the same marker onUriReady uses for one-to-one
			// chats.
			String groupId = String.valueOf(msg.arg1);
			SipManager sipManager = (SipManager) VippieApplication.getSipManager();
			SipMessagesManager messagesManager = sipManager.messagesManager;
			// "-1" marks a one-to-one chat, which is tracked by the remote user
			if (groupId.equals("-1")) {
				messagesManager.typingStates.remove(entity.getUser());
			} else {
				messagesManager.typingStates.remove(groupId);
			}

			String logStr = "TypingManager: Removing message with id: " + msg.what;
			AppLog.Logger.debug(logStr);

			adapter.notifyDataSetChanged();

			return true;
		}
	});
	/**
	 * Both checks read the same extra. FINISHED hides the bar and may show the failure dialog. The
	 * second check then shows the bar only for STARTED, so any other value, including a missing
	 * extra, ends with the bar hidden.
	 */
	public BroadcastReceiver syncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String what = intent.getStringExtra("com.callmama.rcs.EVENTS_SYNC");
			String toCheck = "com.callmama.rcs.EVENTS_SYNC_FINISHED";
			if (toCheck.equals(what)) {
				infoBar.setVisibility(View.GONE);
				Account acc = AccountAuthenticator.getAccount(getActivity());
				AccountManager am = AccountManager.get(getActivity());
				String userData = am.getUserData(acc, "com.callmama.rcs.EVENTS_FIRST_TIME_SYNC_FINISHED");
				// An empty or absent first-time flag right after a finished sync is treated as a
				// failed initial sync, so the retry dialog appears.
				if (TextUtils.isEmpty(userData)) {
					showSyncFailedDialog(am, acc);
				}

			}
			what = intent.getStringExtra("com.callmama.rcs.EVENTS_SYNC");
			toCheck = "com.callmama.rcs.EVENTS_SYNC_STARTED";
			if (toCheck.equals(what)) {
				infoBar.setVisibility(View.VISIBLE);
			}else {
				infoBar.setVisibility(View.GONE);
			}
		}
	};

	static {
		// sum the unread counts of all events of a thread
		String[] threadProjection = EventsContract.EventsGroupByName.THREAD_PROJECTION;
		// Copying keeps the contract's own array unchanged while the "new" column is rewritten.
		projection = Arrays.copyOf(threadProjection, threadProjection.length);
		for (int i = 0; i < projection.length; i++) {
			if ("new".equals(projection[i])) {
				projection[i] = "sum(new)";
			}
		}
	}

	/**
	 * Shows or hides the bulk archive, bulk delete and show-archived actions. They are hidden in
	 * pick modes and while search is expanded.
	 */
	public static void setMenuItemsVisible(MsgThreadsFragment fragment, Menu menu, boolean visible) {
		menu.findItem(R.id.action_archive_all).setVisible(visible);
		menu.findItem(R.id.action_delete_all).setVisible(visible);
		menu.findItem(R.id.action_show_archived).setVisible(visible);
	}

	public static void onUnreadCountChanged(MsgThreadsFragment fragment, int count) {
		fragment.setUnreadCount(count);
	}

	/**
	 * Type 0 opens group chat creation. Type 1 opens the contact picker limited to BUDDY with the
	 * flag true. Any other value, such as the 2 used by the empty view, opens it with ALL and
	 * false. The FAB menu is closed first so it is not left open on return.
	 */
	public static void startCreateChat(MsgThreadsFragment fragment, int type) {
		fragment.hideFabMenu();
		Intent createIntent = null;
		switch (type) {
			case 0:
				createIntent = new Intent(fragment.getContext(), GroupChatCreateActivity.class);
				break;
			case 1:
				createIntent = MessageCreateActivity.createIntent(fragment.getContext(), ContactsFilter.BUDDY, true);
				break;
			default:
				createIntent = MessageCreateActivity.createIntent(fragment.getContext(), ContactsFilter.ALL, false);
				break;
		}
		fragment.startActivity(createIntent);
	}

	/**
	 * Clones the checked positions and keeps only those whose value is true. Each one becomes an
	 * EventData built from the Cursor that listAdapter returns for that position.
	 */
	public static ArrayList getCheckedEvents(MsgThreadsFragment fragment) {
		ArrayList<EventData> checkedEvents = new ArrayList<EventData>();
		fragment.ensureListView();
		SparseBooleanArray checkedPositions = fragment.listView.getCheckedItemPositions().clone();
		for (int i = 0; i < checkedPositions.size(); i++) {
			if (checkedPositions.valueAt(i)) {
				Cursor cursor = (Cursor) fragment.listAdapter.getItem(checkedPositions.keyAt(i));
				checkedEvents.add(new EventData(cursor));
			}
		}
		return checkedEvents;
	}

	/**
	 * Writes the mute period, mute end date and notification flag into the policy for the thread's
	 * number, then saves it. getPolicy decides between the group and the single lookup.
	 */
	public static void updatePolicy(MsgThreadsFragment fragment, EventData eventData, int mode, Date until, boolean enabled) {
		Policy policy = fragment.getPolicy(eventData);
		policy.muteDatePeriod = mode;
		policy.muteDate = until;
		policy.showNotifications = enabled;
		policy.save();
	}

	/**
	 * Enums are stored by ordinal, and onCreateView reads them back with values()[ordinal].
	 * Reordering the constants therefore changes the meaning of existing arguments.
	 */
	public static MsgThreadsFragment newInstance(MsgThreadsFilter filter, MsgThreadsPickMode pickMode, boolean isArchived) {
		final MsgThreadsFragment msgThreadsFragment = new MsgThreadsFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_archived", isArchived);
		args.putInt("pick_mode", pickMode.ordinal());
		args.putInt("filter_mode", filter.ordinal());
		msgThreadsFragment.setArguments(args);
		return msgThreadsFragment;
	}

	/**
	 * The adapter hands back the cursor it replaced, and this method closes it. In MULTIPLE mode
	 * it then re-checks every row whose id is in selectedEvents, because the new data resets the
	 * list's check state. Rows are only checked here, never unchecked.
	 */
	public void swapCursor(Cursor cursor) {
		Cursor previousCursor = adapter.swapCursor(cursor);
		if (previousCursor != null) {
			previousCursor.close();
		}

		if ((pickMode == MsgThreadsPickMode.MULTIPLE) && !selectedEvents.isEmpty()) {
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				long id = adapter.getItemId(i);
				if (selectedEvents.containsKey(id)) {
					ensureListView();
					listView.setItemChecked(i, true);
				}
			}
		}
	}

	@Override
	public void onUriReady(SipUri entity, String xml) {

		try {
			// The offset 14 is the length of "<typing_state>", so
			// "<typing_state>start</typing_state>" yields "start". A missing tag makes indexOf
			// return -1, and the resulting exception is caught below.
			final String typingState = xml.substring(xml.indexOf("<typing_state>") + 14, xml.indexOf("</typing_state>"));
			// Stays "-1" for one-to-one chats, which are keyed by remote user instead of group id.
			String groupId = "-1";
			if (xml.contains("<group_id>")) {
				// The offset 10 is the length of "<group_id>".
				groupId = xml.substring(xml.indexOf("<group_id>") + 10, xml.indexOf("</group_id>"));
			}
			// "start" is handed to the messages manager together with typingHandler. Every other
			// state clears typing at once.
			if ("start".equals(typingState)) {
				SipManager sipManager = (SipManager) VippieApplication.getSipManager();
				sipManager.messagesManager.resolve(entity, groupId, typingHandler);
			} else {
				SipManager sipManager = (SipManager) VippieApplication.getSipManager();
				if (groupId.equals("-1")) {
					sipManager.messagesManager.typingStates.remove(entity.getUser());
				} else {
					sipManager.messagesManager.typingStates.remove(groupId);
				}
				// The handler message id comes from at most the first seven characters of the user
				// part. For example, "48123456789" becomes "4812345", which is 4812345 and stays
				// well inside the int range. A non-numeric user throws here and is caught, which
				// also skips the redraw.
				String name = entity.getUser();
				if (name.length() > 7) {
					name = name.substring(0, 7);
				}
				int hash = Integer.parseInt(name);
				typingHandler.removeMessages(hash);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e("MsgThreadFragment",  "", e);
		}

	}

	@Override
	public String getTitle(Context context) {
		if (isArchived) {
			return context.getString(R.string.archive_chat_tittle);
		}
		return context.getString(R.string.messages_threads_title);
	}

	/**
	 * Cases follow the pick mode ordinal: 0 for NORMAL, 1 for single pick, and 2 for the multiple
	 * mode that toggles selectedEvents.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		switch (pickMode.ordinal()) {
			case 0:
				// normal mode: open the clicked thread
				EntryItem.EntryViewHolder holder = (EntryItem.EntryViewHolder) v.getTag();
				EventData clickedEvent = holder.data;
				Contact contact = holder.contact;
				hideFabMenu();
				int type = clickedEvent.getType();
				// Types 1 and 3 open a one-to-one conversation for the remote URI. Type 4 is a
				// group chat notification. Other types do nothing.
				if (type == 1 || type == 3) {
					startActivity(MessagesFragmentActivity.createIntent(getActivity(), clickedEvent.getRemoteUri(), contact));
				} else if (type == 4) {
					// A new-group notification with empty content is not opened. Instead its
					// state, status time and status text are reset and saved.
					if (clickedEvent.subtype == EventsContract.GroupChatNotification.SubType.NEW_GROUP.subtype
							&& TextUtils.isEmpty(clickedEvent.getContent())) {
						androidx.fragment.app.FragmentActivity activity = getActivity();
						clickedEvent.state = 0;
						clickedEvent.statusTime = 0L;
						clickedEvent.statusText = "";
						clickedEvent.save(activity, false);
					} else {
						startActivity(GroupChatActivity.createIntent(getActivity(), clickedEvent.number));
					}
				}
				break;
			case 1:
				// single pick: hand the event to the hosting activity
				if (getActivity() instanceof EventClickListener) {
					Cursor pickedCursor = (Cursor) listAdapter.getItem(position);
					((EventClickListener) getActivity()).onEventClicked(new EventData(pickedCursor));
				}
				break;
			case 2:
				// Toggles the row in selectedEvents. The id is the adapter row id, the same key
				// swapCursor uses, and the host is told after every change.
				if (selectedEvents.containsKey(id)) {
					selectedEvents.remove(id);
				} else {
					Cursor cursor = (Cursor) listAdapter.getItem(position);
					EventData eventData = new EventData(cursor);
					selectedEvents.put(id, eventData);
				}
				if (getActivity() instanceof MultiThreadSelectedListener) {
					((MultiThreadSelectedListener)getActivity()).onThreadSelectionChanged();
				}
				break;
		}
	}

	/**
	 * The loader id i is a MsgThreadsFilter ordinal, so values()[i].ordinal() is just i. For
	 * example, a non-archived load with id 4 gives "type = 3 AND th_archive is not 1 AND pay = 0".
	 * In SQL, "is not 1" also matches rows where th_archive is NULL.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

		String whereStatement;
		// searchHighlight is created in onCreateView before initLoader, so it exists here.
		if (TextUtils.isEmpty(searchHighlight.label)) {

			String select = "th_archive" + (isArchived ? " = 1" : " is not 1");
			switch (MsgThreadsFilter.values()[i].ordinal()) {
				case 1:
				case 7:
					whereStatement = "type in (3,4) AND " + select + " AND pay = 0";
					break;
				case 2:
					whereStatement = "type in (3,4) AND " + select + " AND pay = 1";
					break;
				case 3:
					whereStatement = "type = 3" + " AND " + select;
					break;
				case 4:
					whereStatement = "type = 3 AND " + select + " AND pay = 0";
					break;
				case 5:
					whereStatement = "type = 3 AND " + select + " AND pay = 1";
					break;
				case 6:
					whereStatement = "type = 4" + " AND " + select;
					break;
				default:
					whereStatement = "type in (3,4)" + " AND " + select;
					break;
			}
			return new CursorLoader(getActivity(), EventsContract.EventsGroupByName.EVENTS_GROUP_BY_NAME_URI, projection, whereStatement, null, "timestamp DESC");

		} else {
			// The search text is wrapped in % and bound twice as selection arguments. For example,
			// "ann" matches any row whose data1 or th_name contains "ann". A % or _ typed by the
			// user also acts as a wildcard.
			String textToFind = "%" + searchHighlight.label + "%";
			String sanitizedStatement = "th_archive" + (isArchived ? " = 1" : " is not 1");
			StringBuilder whereStr = new StringBuilder("type in (3,4) AND ").append(sanitizedStatement).append(" AND (").append("data1").append(" like ? OR ");
			whereStr.append("th_name").append(" like ?)");
			whereStatement = whereStr.toString();
			String[] selectionArgs =  new String[] {textToFind, textToFind};
			return new CursorLoader(getActivity(), EventsContract.EventsGroupByName.EVENTS_GROUP_BY_NAME_URI, projection, whereStatement, selectionArgs, "timestamp DESC");
		}
	}

	/**
	 * Runs only when onCreateView requested an options menu, which happens for the non-archived
	 * view.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		AppLog.Logger.debug("MsgThreadsFragment onCreateOptionsMenu");
		inflater.inflate(R.menu.search_msg, menu);
		if (pickMode != MsgThreadsPickMode.NORMAL) {
			setMenuItemsVisible(this, menu, false);
		}
		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		AutoCompleteTextView searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		searchText.setHintTextColor(getResources().getColor(R.color.search_text_hint));
		searchText.setTextColor(getResources().getColor(R.color.search_text));
		View searchPlate = searchView.findViewById(R.id.search_plate);
		searchPlate.setBackgroundResource(R.drawable.textfield_default_holo_dark);
		if (pickMode == MsgThreadsPickMode.NORMAL) {
			searchView.setQueryHint(getString(R.string.search_message_hint));
		} else {
			searchView.setQueryHint(getString(R.string.contacts_search_hint));
		}

		// In NORMAL mode, search is shown in the child results fragment: it is shown or hidden as
		// the query becomes non-empty or empty, and its loaders 0 to 3 are restarted. In other
		// modes this list filters itself: the label is set and this loader restarts, so an empty
		// query returns to the filter branch.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String query) {
				if (pickMode == MsgThreadsPickMode.NORMAL) {
					if (query.length() == 0) {
						if (searchFragment.isVisible()) {
							FragmentManager fm = getChildFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							ft.hide(searchFragment);
							ft.commit();
						}
					} else {
						if (!searchFragment.isVisible()) {
							FragmentManager fm = getChildFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							ft.show(searchFragment);
							ft.commit();
						}
						searchFragment.contactsFilter.query = query;
						searchFragment.messagesHighlight.label = query;
						searchFragment.getLoaderManager().restartLoader(0, null, searchFragment);
						searchFragment.getLoaderManager().restartLoader(1, null, searchFragment);
						searchFragment.getLoaderManager().restartLoader(2, null, searchFragment);
						searchFragment.getLoaderManager().restartLoader(3, null, searchFragment);
					}
				} else {
					searchHighlight.label = query;
					getLoaderManager().restartLoader(filter.ordinal(), null, MsgThreadsFragment.this);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String s) {
				// Returning false leaves submit handling to SearchView.
				return false;
			}
		});
		MenuItem.OnActionExpandListener listener = new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing restores the bulk actions, and the menu is invalidated so it is
				// rebuilt.
				if (pickMode == MsgThreadsPickMode.NORMAL) {
					setMenuItemsVisible(MsgThreadsFragment.this, menu, true);
					getActivity().invalidateOptionsMenu();
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				if (pickMode == MsgThreadsPickMode.NORMAL) {
					// The fragment is created once, added hidden, and shown by the first non-empty
					// query.
					if (searchFragment == null) {
						searchFragment = new SearchResultsFragment();
						FragmentManager fm = getChildFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.add(R.id.search_fragment_container, searchFragment, null);
						ft.hide(searchFragment);
						ft.commit();
					}
					setMenuItemsVisible(MsgThreadsFragment.this, menu, false);
				}
				return true;
			}
		};
		searchItem.setOnActionExpandListener(listener);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters here. searchHighlight must exist before the adapter and before initLoader,
		// because both read it. The arguments must be read before the options menu, the FAB and
		// the loader, because all three depend on them.
		View v = inflater.inflate(R.layout.messages_threads, container, false);
		searchHighlight = new SpanBounds(R.style.searchTextHiglight, null);
		adapter = new EntryListAdapter(getActivity(), new EntryTypeProvider(), searchHighlight);
		setListAdapter(adapter);
		fabContainer = (RelativeLayout) v.findViewById(R.id.fab_container);
		if (getArguments() != null) {
			isArchived = getArguments().getBoolean("is_archived", false);
			pickMode = MsgThreadsPickMode.values()[getArguments().getInt("pick_mode", 0)];
			filter = MsgThreadsFilter.values()[getArguments().getInt("filter_mode", 0)];
		}
		if (!isArchived) {
			setHasOptionsMenu(true);
		}
		httpInfoBar = (RelativeLayout) v.findViewById(R.id.http_info_bar);
		httpInfoText = (TextView) v.findViewById(R.id.http_info_text);
		if (isArchived || pickMode != MsgThreadsPickMode.NORMAL) {
			fabContainer.setVisibility(View.GONE);
		} else {
			// The main FAB toggles a menu with three items: group chat, free message and paid
			// message. The pre-draw listener runs on the menu layout before it is drawn.
			fabMenu = new FabMenu(v, new NewMessageClickListener(this));
			(fabMenu.button = (FloatingActionButton) fabMenu.rootView.findViewById(R.id.messages_new_fab))
					.setOnClickListener(new FabMenuToggleListener(fabMenu));
			fabMenu.addMenuItem(R.id.messages_new_gc_msg, R.id.messages_new_gc_text, R.id.messages_new_gc);
			fabMenu.addMenuItem(R.id.messages_new_free_msg, R.id.messages_new_free_msg_text, R.id.messages_new_free);
			fabMenu.addMenuItem(R.id.messages_new_pay_msg, R.id.messages_new_pay_msg_text, R.id.messages_new_pay);
			fabMenu.menuLayout.getViewTreeObserver().addOnPreDrawListener(new FabMenuPreDrawListener(fabMenu));
		}
		infoBar = (RelativeLayout) v.findViewById(R.id.info_bar);

		// The loader id is the filter ordinal, which onCreateLoader decodes.
		getLoaderManager().initLoader(filter.ordinal(), null, this);
		contentObserver = new AdapterRefreshObserver(new Handler());

		// observe contacts only if the permissions to them are granted
		if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) &&
				(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {
			// The observer is notified for the contacts URI and, with the true flag, for its
			// descendants.
			Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
			ContentResolver resolver = getActivity().getContentResolver();
			resolver.registerContentObserver(contactsUri, true, contentObserver);
		}
		return v;
	}

	@Override
	public void onDestroy() {
		AppLog.Logger.debug("MsgThreadsFragment onDestroy");
		adapter.close();
		super.onDestroy();
	}

	@Override
	public void onDestroyOptionsMenu() {
		hideFabMenu();
		super.onDestroyOptionsMenu();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().getContentResolver().unregisterContentObserver(contentObserver);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Routed through swapCursor so the old cursor is closed and MULTIPLE-mode checks are
		// restored.
		swapCursor((Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the cursor when the loader resets, so the adapter keeps nothing the loader is
		// releasing.
		adapter.changeCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Sets the custom-sync flag on the account before scheduling a sync.
			case R.id.action_refresh:
				Account account = AccountAuthenticator.getAccount(getActivity());
				AccountManager am = AccountManager.get(getActivity());
				am.setUserData(account, "com.callmama.rcs.EVENTS_SYNC_CUSTOM", "true");
				EventsSyncService.scheduleSync(getActivity());
				break;
			// Flags every type 3 and 4 thread as archived and marks it for sync.
			case R.id.action_archive_all:
				ContentValues archiveAllCV = new ContentValues();
				archiveAllCV.put("th_archive", 1);
				archiveAllCV.put("th_sync", 1);
				getActivity().getContentResolver().update(ThreadsContract.CONTENT_URI, archiveAllCV, "th_type in (3,4)", null);
				break;
			// Marks events as deleted and pending sync through an update; no rows are removed
			// here.
			case R.id.action_delete_all:
				ContentValues deleteAllCV = new ContentValues();
				deleteAllCV.put("deleted", 1);
				deleteAllCV.put("sync", 1);
				getActivity().getContentResolver().update(EventsContract.EventsGroupByName.EVENTS_URI, deleteAllCV, "type in (3,4)", null);
				break;
			case R.id.action_show_archived:
				hideFabMenu();
				startActivity(new Intent(getContext(), ArchivedEventsActivity.class));
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Undoes the registrations made in onResume: the typing listener and both receivers.
	 */
	@Override
	public void onPause() {
		super.onPause();

		SipManager sipManager = (SipManager) VippieApplication.getSipManager();
		sipManager.messagesManager.listeners.remove(this);
		getActivity().unregisterReceiver(unreadCountReceiver);
		getActivity().unregisterReceiver(syncReceiver);
	}

	/**
	 * Runs on the main thread. A percent above 99 hides the bar, and anything lower shows it. The
	 * encrypted flag picks the downloading text over uploading. For example, subtype 3 at 42
	 * percent with encrypted false shows the uploading text, the video text and "42%/100%". An
	 * unlisted subtype leaves the type word empty.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProgressChanged(Progress progress) {
		if (progress.percent > 99) {
			httpInfoBar.setVisibility(View.GONE);
		} else {
			httpInfoBar.setVisibility(View.VISIBLE);
		}
		String msgType = "";
		switch (progress.eventSubtype) {
			case 2:
				msgType = getString(R.string.att_type_photo);
				break;
			case 6:
				msgType = getString(R.string.att_type_file);
				break;
			case 3:
				msgType = getString(R.string.att_type_video);
				break;
			case 4:
				msgType = getString(R.string.att_type_audio);
				break;
		}
		String pType = progress.encrypted ? getString(R.string.downloading) : getString(R.string.uploading);
		String text = pType + " " + msgType + " " + progress.percent + "%/100%"; 
		httpInfoText.setText(text);
		if (progress.percent > 99) {
			httpInfoBar.setVisibility(View.GONE);
		} else {
			httpInfoBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The bar stays visible while neither the first-time nor the regular sync-finished flag is
	 * "true". The failure dialog appears only when the first-time sync is unfinished and the
	 * failed flag is "true". Registration happens here, so events arrive only while the fragment
	 * is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Account account = AccountAuthenticator.getAccount(getActivity());
		AccountManager am = AccountManager.get(getActivity());
		boolean firstTimeSyncFinished = "true".equals(am.getUserData(account, "com.callmama.rcs.EVENTS_FIRST_TIME_SYNC_FINISHED"));
		boolean syncFinished = "true".equals(am.getUserData(account, "com.callmama.rcs.EVENTS_SYNC_FINISHED"));
		boolean syncFailed = "true".equals(am.getUserData(account, "com.callmama.rcs.EVENTS_SYNC_FAILED"));
		if (!firstTimeSyncFinished && !syncFinished) {
			infoBar.setVisibility(View.VISIBLE);
		} else {
			infoBar.setVisibility(View.GONE);
		}

		if (!firstTimeSyncFinished && syncFailed) {
				showSyncFailedDialog(am, account);
		}
		final IntentFilter intentFilter = new IntentFilter("com.callmama.rcs.notification.message");
		getActivity().registerReceiver(unreadCountReceiver, intentFilter);
		getActivity().registerReceiver(syncReceiver, new IntentFilter("com.callmama.rcs.EVENTS_SYNC"));
		SipManager sipManager = (SipManager) VippieApplication.getSipManager();
		sipManager.messagesManager.listeners.add(this);
		EventCleanupHelper.cleanup(getActivity());
	}

	/**
	 * Retry schedules a sync and shows the info bar again. Cancel stores "false" in the
	 * custom-sync flag. Because the dialog cannot be cancelled, the user has to press one of the
	 * two buttons.
	 */
	public final void showSyncFailedDialog(final AccountManager am, final Account account) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setMessage(R.string.history_sync_fail_message);
		b.setPositiveButton(R.string.history_sync_failed_retry, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String userData = AccountManager.get(getActivity()).getUserData(account, "com.callmama.rcs.EVENTS_FIRST_TIME_SYNC_FINISHED");
				boolean firstTimeFinished = "true".equals(userData);
				EventsSyncService.scheduleSync(getActivity());
				dialog.dismiss();
				infoBar.setVisibility(View.VISIBLE);
			}
		});
		b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				am.setUserData(account, "com.callmama.rcs.EVENTS_SYNC_CUSTOM", "false");
			}
		});
		// not cancelable
		b.setCancelable(false);
		AlertDialog dialog = b.create();
		dialog.show();
	}

	/**
	 * A number is looked up as a group chat policy with 1 when the event type is 4, and as a
	 * single chat policy with 0 otherwise. A new PoliciesTable is made on each call.
	 */
	public final Policy getPolicy(EventData eventData) {
		// group chats are fetched with 1, single chats with 0
		Policy.FetchValues values = eventData.getType() == 4 ? new Policy.FetchValues(eventData.number, 1)
				: new Policy.FetchValues(eventData.number, 0);
		return new PoliciesTable().getPolicy(values);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration here lets onProgressChanged receive Progress events until onStop
		// unregisters.
		EventBus.getDefault().register(this);

	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public int getContentType() {
		return 1;
	}

	/**
	 * The empty view starts chat creation with type 2, which opens the picker with all contacts.
	 * NORMAL mode gets modal multiple choice with a selection callback and a context menu.
	 * MULTIPLE mode gets plain multiple choice, driven by onListItemClick and selectedEvents.
	 * Other modes get no choice mode.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		emptyView = (TextView) view.findViewById(android.R.id.empty);
		emptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startCreateChat(MsgThreadsFragment.this, 2);
			}
		});

		ensureListView();
		listView.setEmptyView(emptyView);
		ensureListView();
		listView.setOnScrollListener(new ListScrollAnimator(this, AppImageLoader.getInstance(), true, true));
		ensureListView();
		listView.setSelector(R.drawable.messages_row_bg_selector);
		if (pickMode == MsgThreadsPickMode.NORMAL) {
			ensureListView();
			listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			ensureListView();
			listView.setMultiChoiceModeListener(new ThreadSelectionCallback(this));
		} else if (pickMode == MsgThreadsPickMode.MULTIPLE) {
			ensureListView();
			listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		}
		if (pickMode == MsgThreadsPickMode.NORMAL) {
			ensureListView();
			registerForContextMenu(listView);
		}
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Closes the menu by simulating a click on the main button, whose listener toggles it. The
	 * isOpen check keeps this from opening a closed menu.
	 */
	public final void hideFabMenu() {
		if (fabMenu != null && fabMenu.isOpen) {
			fabMenu.button.performClick();
		}
	}

	/**
	 * A contact change only redraws the list, without requerying. It is built with a Handler
	 * created in onCreateView, so onChange runs on that thread.
	 */
	public class AdapterRefreshObserver extends ContentObserver {

		public AdapterRefreshObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Posts the update to the UI thread, and a missing "count" extra counts as 0.
	 */
	public class UnreadCountReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onUnreadCountChanged(MsgThreadsFragment.this, intent.getIntExtra("count", 0));
				}
			});
		}
	}

	/**
	 * The static map keeps insertion order 3, 4, 1, so those types get view indices 0, 1 and 2.
	 * Any other type gets index -1 from getIndex and null from getEntry. Types 3 and 1 use
	 * separate MessageEntry instances.
	 */
	public static class EntryTypeProvider implements IEntryTypeProvider {

		public static final LinkedHashMap<Integer, EntryItem> entryTypes = new LinkedHashMap<Integer, EntryItem>();
		public static final List<Integer> entryTypeOrder;

		static {
			entryTypes.put(3, new MessageEntry());
			entryTypes.put(4, new GroupChatNotificationEntry());
			entryTypes.put(1, new MessageEntry());
			entryTypeOrder = new ArrayList<Integer>(entryTypes.keySet());
		}

		@Override
		public Collection<EntryItem> getEntries() {
			return entryTypes.values();
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}

		@Override
		public int getIndex(Integer type, Integer subtype, Cursor cursor) {
			return entryTypeOrder.indexOf(type);
		}

		@Override
		public EntryItem getEntry(Integer type, Integer subtype) {
			return entryTypes.get(type);
		}

		@Override
		public int getViewTypeCount() {
			return entryTypes.size();
		}
	}

	/**
	 * Implemented by the host activity to receive the thread tapped in single-pick mode. If the
	 * host does not implement it, the tap is ignored.
	 */
	public interface EventClickListener {

		 void onEventClicked(EventData eventData);
	}
}
