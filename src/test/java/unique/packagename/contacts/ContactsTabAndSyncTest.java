package unique.packagename.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.account.AccountAuthenticator;
import app.contact.info.ContactInfoFragment;
import app.contacts.list.ContactListFragment;
import app.contacts.list.ContactsAdapter;
import app.contacts.list.MultipleContactsFragment;
import app.core.contacts.add.CreateContactFragment;
import app.core.service.presence.SipPresenceManager;
import app.settings.callbacks.AppSettings;
import app.sip.SipManager2;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.VippieApplication;
import unique.packagename.block.BlockListActivity;
import unique.packagename.block.PickerContactForBlockActivity;
import unique.packagename.contacts.add.AddContactActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.sync.ContactsSyncService;
import unique.packagename.contacts.vcard.CreateVcardFromContactActivity;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.features.transfer.ContactPickerActivity;
import unique.packagename.home.HomeFixture;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.sip.SipManager;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * The contacts tab (app users, all contacts, the search box, an app user's presence), the create tab of the
 * add-contact screen and the contacts sync, against the backend stand-in. Robolectric has no contacts provider, so {@link AddressBook} stands in
 * for Android's: raw contacts and data rows in SQLite, aggregated into contacts, with the URIs, columns and account
 * parameters the app's code uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class ContactsTabAndSyncTest {

	private static final String OTHER_TYPE = "com.google";

	private HomeFixture fixture;
	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
		VippieApplication.forceBackground = false;
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		resolver = app.getContentResolver();
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	private static List<String> names(ContactsAdapter adapter) {
		List<String> names = new ArrayList<>();
		Cursor cursor = adapter.getCursor();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				names.add(cursor.getString(1));
			} while (cursor.moveToNext());
		}
		return names;
	}

	private void otherUser(String number, String firstName) {
		synchronized (fixture.state) {
			backend.Account other = fixture.state.createAccount(number, "other-pass", number, firstName + " Tester");
			other.firstName = firstName;
			other.lastName = "Tester";
		}
	}

	@Test
	public void contactsTabListsAppUsersAllAndSearch() throws Exception {
		Account me = AccountAuthenticator.getAccount(app);
		long alice = AddressBook.addContact(resolver, "ann@example.com", OTHER_TYPE, "Alice Smith", "+447700900555");
		long bob = AddressBook.addContact(resolver, "ann@example.com", OTHER_TYPE, "Bob Jones", "+447700900666");
		AddressBook.addContact(resolver, "ann@example.com", OTHER_TYPE, "Carol White", "+447700900777");
		// Alice and Bob are app users: the sync has given their contacts a raw contact of the app's account
		AddressBook.join(alice, AddressBook.addContact(resolver, me.name, me.type, "Alice Smith", "+447700900555"));
		AddressBook.join(bob, AddressBook.addContact(resolver, me.name, me.type, "Bob Jones", "+447700900666"));

		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		final ContactListFragment tab = tabs.contactsFragment;
		assertTrue("the contacts tab lists no app user",
				HomeFixture.waitFor(() -> tab.adapter.getCursor() != null && tab.adapter.getCount() == 2, 10000));
		assertEquals(java.util.Arrays.asList("Alice Smith", "Bob Jones"), names(tab.adapter));

		// the user types in the search box of the screen's action bar
		shadowOf(android.os.Looper.getMainLooper()).idle();
		MenuItem search = ((Toolbar) tabs.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("smi", false);
		assertTrue("the search does not narrow the list",
				HomeFixture.waitFor(() -> tab.adapter.getCount() == 1, 10000));
		assertEquals(Collections.singletonList("Alice Smith"), names(tab.adapter));
		Spanned name = (Spanned) ((TextView) tab.adapter.getView(0, null, tab.getListView())
				.findViewById(R.id.contacts_row_name)).getText();
		TextAppearanceSpan[] highlights = name.getSpans(0, name.length(), TextAppearanceSpan.class);
		assertEquals(1, highlights.length);
		assertEquals("Smi", name.subSequence(name.getSpanStart(highlights[0]), name.getSpanEnd(highlights[0])).toString());

		Intent all = ContactPickerActivity.newIntent(app, ContactsFilter.ALL, ContactPickMode.PICK_CONTACT_ID, false);
		ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, all).setup().get();
		final ContactListFragment list = (ContactListFragment) picker.contentFragment;
		assertTrue("all contacts are not listed",
				HomeFixture.waitFor(() -> list.adapter.getCursor() != null && list.adapter.getCount() == 3, 10000));
		assertEquals(java.util.Arrays.asList("Alice Smith", "Bob Jones", "Carol White"), names(list.adapter));
	}

	@Test
	public void contactPageOpensFromTheTabAndStarsTheContact() throws Exception {
		Account me = AccountAuthenticator.getAccount(app);
		long alice = AddressBook.addContact(resolver, "ann@example.com", OTHER_TYPE, "Alice Smith", "+447700900555");
		AddressBook.join(alice, AddressBook.addContact(resolver, me.name, me.type, "Alice Smith", "+447700900555"));
		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		final ContactListFragment tab = tabs.contactsFragment;
		assertTrue("the contacts tab lists no app user",
				HomeFixture.waitFor(() -> tab.adapter.getCursor() != null && tab.adapter.getCount() == 1, 10000));

		tab.getListView().performItemClick(tab.adapter.getView(0, null, tab.getListView()), 0, tab.adapter.getItemId(0));
		Intent opened = shadowOf(tabs).getNextStartedActivity();
		assertEquals(ContactInfoActivity.class.getName(), opened.getComponent().getClassName());
		ContactInfoActivity activity = Robolectric.buildActivity(ContactInfoActivity.class, opened).setup().get();
		ContactInfoFragment page = (ContactInfoFragment) activity.contentFragment;
		assertEquals("Alice Smith", page.collapseActionBar.titleText.getText().toString());
		assertEquals(1, page.numbersList.getChildCount());

		shadowOf(activity).clickMenuItem(R.id.action_contact_favorite);
		Cursor starred = resolver.query(ContactsContract.Contacts.CONTENT_URI,
				new String[] {ContactsContract.Contacts.STARRED}, null, null, null);
		assertTrue(starred.moveToFirst());
		assertEquals("the contact is not starred", 1, starred.getInt(0));
		starred.close();
	}

	@Test
	public void multiplePickerHandsTheTickedContactsToTheGroupScreen() throws Exception {
		Account me = AccountAuthenticator.getAccount(app);
		long alice = AddressBook.addContact(resolver, "ann@example.com", OTHER_TYPE, "Alice Smith", "+447700900555");
		long bob = AddressBook.addContact(resolver, "ann@example.com", OTHER_TYPE, "Bob Jones", "+447700900666");
		AddressBook.join(alice, AddressBook.addContact(resolver, me.name, me.type, "Alice Smith", "+447700900555"));
		AddressBook.join(bob, AddressBook.addContact(resolver, me.name, me.type, "Bob Jones", "+447700900666"));

		GroupChatCreateActivity activity = Robolectric.buildActivity(GroupChatCreateActivity.class).setup().get();
		final MultipleContactsFragment picker = (MultipleContactsFragment) activity.contentFragment;
		final ListView list = picker.getListView();
		assertTrue("the picker lists no app user", HomeFixture.waitFor(() -> list.getChildCount() == 2, 10000));
		list.performItemClick(list.getChildAt(1), 1, picker.adapter.getItemId(1));
		picker.getView().findViewById(R.id.contacts_invite_container).performClick();

		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull("the group screen got no members", activity.threadData);
		// the owner and Bob
		assertEquals(2, activity.threadData.membersMap.size());
		assertTrue(activity.threadData.membersMap.values().stream().anyMatch(m -> "Bob Jones".equals(m.getDisplayName())));
	}

	@Test
	public void contactPickedInAChatIsSentAsACard() throws Exception {
		AddressBook.addContact(resolver, "ann@example.com", OTHER_TYPE, "Alice Smith", "+447700900555");
		// the chat's contact attachment opens the picker of all contacts
		Intent pick = ContactPickerActivity.newIntent(app, ContactsFilter.ALL, ContactPickMode.PICK_CONTACT_ID, false);
		ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, pick).setup().get();
		final ContactListFragment list = (ContactListFragment) picker.contentFragment;
		assertTrue("no contact listed", HomeFixture.waitFor(() -> list.adapter.getCount() == 1, 10000));
		list.getListView().performItemClick(list.adapter.getView(0, null, list.getListView()), 0, list.adapter.getItemId(0));
		Intent picked = shadowOf(picker).getResultIntent();

		// the chat hands the picked contact to the card screen (BaseMessagesFragment, request 31)
		Intent share = CreateVcardFromContactActivity.createIntent(app, picked.getLongExtra("contactId", -1L),
				picked.getStringExtra("contact_lookup_key"), new SipUri("447700900556", SipManager2.domain, "Bob", null),
				3, null, null);
		CreateVcardFromContactActivity activity = Robolectric.buildActivity(CreateVcardFromContactActivity.class, share)
				.setup().get();
		shadowOf(activity).clickMenuItem(R.id.send);
		assertTrue(activity.isFinishing());

		Cursor sent = resolver.query(EventsContract.EventColumns.EVENTS_URI, new String[] {"number", "data1"},
				"subtype=?", new String[] {String.valueOf(ContactVCardEventData.SUBTYPE)}, null);
		assertTrue("no card in the chat", sent.moveToFirst());
		assertEquals("447700900556", sent.getString(0));
		assertTrue(sent.getString(1), sent.getString(1).contains("FN:Alice Smith"));
		assertTrue(sent.getString(1), sent.getString(1).contains("+447700900555"));
		sent.close();
	}

	@Test
	public void contactPickedForTheBlockListIsBlocked() throws Exception {
		Account me = AccountAuthenticator.getAccount(app);
		long alice = AddressBook.addContact(resolver, "ann@example.com", OTHER_TYPE, "Alice Smith", "+447700900555");
		AddressBook.join(alice, AddressBook.addContact(resolver, me.name, me.type, "Alice Smith", "+447700900555"));
		BlockListActivity blockList = Robolectric.buildActivity(BlockListActivity.class).setup().get();
		shadowOf(blockList).clickMenuItem(R.id.action_block_contact);
		Intent pick = shadowOf(blockList).getNextStartedActivity();
		PickerContactForBlockActivity picker = Robolectric.buildActivity(PickerContactForBlockActivity.class, pick)
				.setup().get();
		final ContactListFragment list = (ContactListFragment) picker.contentFragment;
		assertTrue("no app user listed", HomeFixture.waitFor(() -> list.adapter.getCount() == 1, 10000));
		list.getListView().performItemClick(list.adapter.getView(0, null, list.getListView()), 0, list.adapter.getItemId(0));

		assertTrue("the picker stays open", HomeFixture.waitFor(picker::isFinishing, 10000));
		assertEquals(Collections.singletonList("447700900555"), BlockListActivity.fetchBlockList(blockList));
	}

	@Test
	public void presenceOfAnAppUserShowsInTheContactsTab() throws Exception {
		otherUser("447700900555", "Alice");
		Account me = AccountAuthenticator.getAccount(app);
		long alice = AddressBook.addContact(resolver, "ann@example.com", OTHER_TYPE, "Alice Smith", "+447700900555");
		// the rows the sync writes for an app user: its raw contact, keyed by the login, with the IM row
		long aliceOurs = AddressBook.addContact(resolver, me.name, me.type, "Alice Smith", "+447700900555");
		AddressBook.db.execSQL("UPDATE raw_contacts SET sync1 = '447700900555' WHERE _id = " + aliceOurs);
		ContentValues im = new ContentValues();
		im.put(ContactsContract.Data.RAW_CONTACT_ID, aliceOurs);
		im.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
		im.put(ContactsContract.CommonDataKinds.Im.DATA, "447700900555");
		resolver.insert(ContactsContract.Data.CONTENT_URI, im);
		AddressBook.join(alice, aliceOurs);

		// Alice's state reaches the app over SIP (as her contact page subscribes to it)
		PJSIPWrapper.setRegistrar(new backend.SipEndpoints(fixture.state));
		VippieApplication.triggerRegister();
		assertTrue("not registered", HomeFixture.waitFor(SipManager2::isRegistered, 15000));
		SipManager sip = (SipManager) SipManager.getInstance();
		sip.startPresence();
		SipUri aliceUri = new SipUri("447700900555", SipManager2.domain, null, null);
		((SipPresenceManager) sip.presenceManager).subscribe(app, aliceUri, AddressBook.contactOf(alice),
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
					}
				});
		PJSIPWrapper.publishPresence("sip:447700900555@" + SipManager2.domain, 4, "In a meeting", 0L);
		assertTrue("the state is not in the contact", HomeFixture.waitFor(() -> {
			Cursor contact = resolver.query(ContactsContract.Contacts.CONTENT_URI,
					new String[] {ContactsContract.Contacts.CONTACT_STATUS}, null, null, null);
			boolean stored = contact.moveToFirst() && "In a meeting".equals(contact.getString(0));
			contact.close();
			return stored;
		}, 10000));

		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		final ContactListFragment tab = tabs.contactsFragment;
		assertTrue("the contacts tab lists no app user",
				HomeFixture.waitFor(() -> tab.adapter.getCursor() != null && tab.adapter.getCount() == 1, 10000));
		View row = tab.adapter.getView(0, null, tab.getListView());
		assertEquals("In a meeting", ((TextView) row.findViewById(R.id.contacts_row_presence)).getText().toString());
	}

	@Test
	public void createTabAddsContactThroughSystemEditor() throws Exception {
		AddContactActivity activity = Robolectric.buildActivity(AddContactActivity.class).setup().get();
		CreateContactFragment create = null;
		for (Fragment fragment : ((AddContactActivity.TabsAdapter) activity.pager.getAdapter()).fragments
				.toArray(new Fragment[0])) {
			if (fragment instanceof CreateContactFragment) {
				create = (CreateContactFragment) fragment;
			}
		}
		assertNotNull(create);
		activity.pager.setCurrentItem(1);
		HomeFixture.waitFor(() -> false, 100);
		create.getView().findViewById(R.id.create_contact_button).performClick();

		Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_INSERT, editor.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, editor.getData());

		// the system editor saves the contact and answers with its uri
		long rawId = AddressBook.addContact(resolver, "ann@example.com", OTHER_TYPE, "Carol White", "+447700900777");
		long contactId = AddressBook.contactOf(rawId);
		Uri saved = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent().setData(saved));

		assertTrue("the screen stays open after the contact was saved", activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Account me = AccountAuthenticator.getAccount(app);
		assertTrue("the new contact's number is not synced",
				ShadowContentResolver.getStatus(me, ContactsContract.AUTHORITY).syncRequests > 0);
	}

	@Test
	public void syncUploadsContactsAndWritesAppRows() throws Exception {
		otherUser("447700900555", "Alice");
		AppSettings.getInstance().setContactsSync(true);
		long alice = AddressBook.addContact(resolver, "ann@example.com", OTHER_TYPE, "Alice Smith", "+447700900555");
		AddressBook.addContact(resolver, "ann@example.com", OTHER_TYPE, "Bob Jones", "+447700900666");
		final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getStringExtra("com.callmama.rcs.CONTACTS_SYNC"));
			}
		}, new IntentFilter("com.callmama.rcs.CONTACTS_SYNC"));

		Robolectric.buildService(ContactsSyncService.class).create().get();
		Account me = AccountAuthenticator.getAccount(app);
		SyncResult result = new SyncResult();
		ContactsSyncService.syncAdapter.onPerformSync(me, new Bundle(), ContactsContract.AUTHORITY, null, result);

		assertTrue(fixture.backendLog.toString(), fixture.logged("contacts of " + HomeFixture.LOGIN + ": 2 uploaded"));
		Cursor rows = resolver.query(ContactsContract.Data.CONTENT_URI,
				new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.SYNC1},
				ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[] {me.type}, null);
		List<String> mimeTypes = new ArrayList<>();
		while (rows.moveToNext()) {
			assertEquals("the app's rows are not joined to the contact", AddressBook.contactOf(alice), rows.getLong(0));
			mimeTypes.add(rows.getString(1));
			if ("vnd.android.cursor.item/vnd.com.callmama.rcs.phone".equals(rows.getString(1))) {
				assertEquals("+447700900555", rows.getString(2));
				assertEquals("447700900555", rows.getString(3));
			}
		}
		rows.close();
		assertTrue(mimeTypes.toString(), mimeTypes.contains("vnd.android.cursor.item/vnd.com.callmama.rcs.phone"));
		assertTrue(mimeTypes.toString(), mimeTypes.contains("vnd.android.cursor.item/vnd.com.callmama.rcs.video"));
		assertTrue(mimeTypes.toString(), mimeTypes.contains("vnd.android.cursor.item/vnd.com.callmama.rcs.message.out"));

		AccountManager accounts = AccountManager.get(app);
		assertEquals("true", accounts.getUserData(me, "has_new_contacts"));
		assertEquals("true", accounts.getUserData(me, "com.callmama.rcs.CONTACTS_FINISHED_SYNC"));
		assertTrue(HomeFixture.waitFor(() -> statuses.contains("ok"), 5000));
		assertEquals("start", statuses.get(0));
	}
}
