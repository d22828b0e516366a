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
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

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
import app.contacts.list.ContactListFragment;
import app.contacts.list.ContactsAdapter;
import app.core.contacts.add.CreateContactFragment;
import app.settings.callbacks.AppSettings;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.add.AddContactActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.sync.ContactsSyncService;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.features.transfer.ContactPickerActivity;
import unique.packagename.home.HomeFixture;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * The contacts tab (app users, all contacts, the search filter), the create tab of the add-contact screen and the
 * contacts sync, against the backend stand-in. Robolectric has no contacts provider, so {@link AddressBook} stands in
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

	/** A contact of another account (as the phone's own address book keeps them); its raw contact id. */
	private long addContact(String accountName, String accountType, String name, String number) {
		ContentValues raw = new ContentValues();
		raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
		raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
		long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
		ContentValues nameRow = new ContentValues();
		nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		nameRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		nameRow.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, nameRow);
		if (number != null) {
			ContentValues phone = new ContentValues();
			phone.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
			phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
			phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
		}
		return rawId;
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
		long alice = addContact("ann@example.com", OTHER_TYPE, "Alice Smith", "+447700900555");
		addContact("ann@example.com", OTHER_TYPE, "Bob Jones", "+447700900666");
		// Alice is an app user: the sync has given her contact a raw contact of the app's account
		long aliceOurs = addContact(me.name, me.type, "Alice Smith", "+447700900555");
		AddressBook.join(alice, aliceOurs);

		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		final ContactListFragment tab = tabs.contactsFragment;
		assertTrue("the contacts tab lists no app user",
				HomeFixture.waitFor(() -> tab.adapter.getCursor() != null && tab.adapter.getCount() == 1, 10000));
		assertEquals(Collections.singletonList("Alice Smith"), names(tab.adapter));

		Intent all = ContactPickerActivity.newIntent(app, ContactsFilter.ALL, ContactPickMode.PICK_CONTACT_ID, false);
		ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, all).setup().get();
		final ContactListFragment list = (ContactListFragment) picker.contentFragment;
		assertTrue("all contacts are not listed",
				HomeFixture.waitFor(() -> list.adapter.getCursor() != null && list.adapter.getCount() == 2, 10000));
		assertEquals(java.util.Arrays.asList("Alice Smith", "Bob Jones"), names(list.adapter));

		list.onQueryChanged("bob");
		assertTrue("the search does not narrow the list",
				HomeFixture.waitFor(() -> list.adapter.getCount() == 1, 10000));
		assertEquals(Collections.singletonList("Bob Jones"), names(list.adapter));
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
		long rawId = addContact("ann@example.com", OTHER_TYPE, "Carol White", "+447700900777");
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
		long alice = addContact("ann@example.com", OTHER_TYPE, "Alice Smith", "+447700900555");
		addContact("ann@example.com", OTHER_TYPE, "Bob Jones", "+447700900666");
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

	/**
	 * Stands in for Android's contacts provider, which Robolectric lacks: raw contacts and their data rows, each raw
	 * contact its own contact until an aggregation exception keeps two together.
	 */
	public static class AddressBook extends ContentProvider {

		static SQLiteDatabase db;

		private static final String NAME_OF = "(SELECT n.data1 FROM data n JOIN raw_contacts nr ON n.raw_contact_id = nr._id"
				+ " WHERE nr.contact_id = %s AND n.mimetype = 'vnd.android.cursor.item/name' ORDER BY n._id LIMIT 1)";
		private static final String CONTACTS = "(SELECT c.contact_id AS _id, " + String.format(NAME_OF, "c.contact_id")
				+ " AS display_name, " + String.format(NAME_OF, "c.contact_id") + " AS sort_key,"
				+ " NULL AS photo_thumb_uri, NULL AS photo_uri, NULL AS contact_presence, NULL AS contact_status,"
				+ " CAST(c.contact_id AS TEXT) AS lookup, MAX(c.starred) AS starred,"
				+ " EXISTS (SELECT 1 FROM data p JOIN raw_contacts pr ON p.raw_contact_id = pr._id"
				+ " WHERE pr.contact_id = c.contact_id AND p.mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number"
				+ " FROM raw_contacts c WHERE c.deleted = 0 GROUP BY c.contact_id)";
		private static final String DATA = "(SELECT d.*, d._id AS data_id, r.contact_id AS contact_id, r.account_name AS"
				+ " account_name, r.account_type AS account_type, r.aggregation_mode AS aggregation_mode, "
				+ String.format(NAME_OF, "r.contact_id") + " AS display_name, " + String.format(NAME_OF, "r.contact_id")
				+ " AS sort_key, NULL AS photo_thumb_uri FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id)";
		private static final String ENTITIES = "(SELECT r._id AS _id, r.contact_id AS contact_id, r.account_name AS"
				+ " account_name, r.account_type AS account_type, d._id AS data_id, d.mimetype AS mimetype,"
				+ " d.data10 AS data10, d.data11 AS data11 FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id)";

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
					+ " account_name TEXT, account_type TEXT, aggregation_mode INTEGER DEFAULT 0, sourceid TEXT,"
					+ " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0)");
			StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER, is_super_primary INTEGER");
			for (int i = 1; i <= 15; i++) {
				data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
			}
			for (int i = 1; i <= 4; i++) {
				data.append(", data_sync").append(i).append(" TEXT");
			}
			db.execSQL(data.append(")").toString());
			return true;
		}

		static long contactOf(long rawContactId) {
			Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ?",
					new String[] {String.valueOf(rawContactId)});
			try {
				return c.moveToFirst() ? c.getLong(0) : -1;
			} finally {
				c.close();
			}
		}

		static void join(long rawContactId1, long rawContactId2) {
			db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)"
					+ " WHERE _id = ?", new Object[] {rawContactId1, rawContactId2});
		}

		private static String and(String selection, String more) {
			return TextUtils.isEmpty(selection) ? more : "(" + selection + ") AND " + more;
		}

		private static String[] plus(String[] args, String... more) {
			List<String> all = new ArrayList<>();
			if (args != null) {
				Collections.addAll(all, args);
			}
			Collections.addAll(all, more);
			return all.toArray(new String[0]);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			List<String> path = uri.getPathSegments();
			String table;
			String accountName = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
			String accountType = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
			switch (path.get(0)) {
				case "contacts":
					table = CONTACTS;
					if (path.size() > 2 && "filter".equals(path.get(1))) {
						selection = and(selection, "display_name LIKE '%' || ? || '%'");
						args = plus(args, path.get(2));
					} else if (path.size() > 1) {
						selection = and(selection, "_id = ?");
						args = plus(args, path.get(1));
					}
					if (accountName != null) {
						selection = and(selection,
								"_id IN (SELECT contact_id FROM raw_contacts WHERE account_name = ? AND account_type = ?)");
						args = plus(args, accountName, accountType);
					}
					break;
				case "raw_contacts":
					table = "raw_contacts";
					break;
				case "raw_contact_entities":
					table = ENTITIES;
					break;
				case "data":
					table = DATA;
					if (path.size() > 1 && "phones".equals(path.get(1))) {
						selection = and(selection, "mimetype = 'vnd.android.cursor.item/phone_v2'");
						if (path.size() > 3 && "filter".equals(path.get(2))) {
							selection = and(selection, "(display_name LIKE '%' || ? || '%' OR data1 LIKE '%' || ? || '%')");
							args = plus(args, path.get(3), path.get(3));
						}
					}
					break;
				default:
					return null;
			}
			if (accountName != null && !"contacts".equals(path.get(0))) {
				selection = and(selection, "account_name = ? AND account_type = ?");
				args = plus(args, accountName, accountType);
			}
			if (sortOrder != null) {
				sortOrder = sortOrder.replace("COLLATE LOCALIZED", "");
			}
			return db.query(table, projection, selection, args, null, null, sortOrder);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			switch (uri.getPathSegments().get(0)) {
				case "raw_contacts": {
					long id = db.insert("raw_contacts", null, values);
					db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
					return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
				}
				case "data":
					return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert("data", null, values));
				default:
					return null;
			}
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			List<String> path = uri.getPathSegments();
			String table = "raw_contacts".equals(path.get(0)) ? "raw_contacts" : "data";
			String id = path.get(path.size() - 1);
			if (TextUtils.isDigitsOnly(id)) {
				selection = and(selection, "_id = ?");
				args = plus(args, id);
			}
			if ("raw_contacts".equals(table)) {
				String ids = "SELECT _id FROM raw_contacts" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection);
				db.execSQL("DELETE FROM data WHERE raw_contact_id IN (" + ids + ")", args == null ? new Object[0] : args);
			}
			return db.delete(table, selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			List<String> path = uri.getPathSegments();
			if ("aggregation_exceptions".equals(path.get(0))) {
				join(values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1),
						values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2));
				return 1;
			}
			String table = "raw_contacts".equals(path.get(0)) ? "raw_contacts" : "data";
			String id = path.get(path.size() - 1);
			if (TextUtils.isDigitsOnly(id)) {
				selection = and(selection, "_id = ?");
				args = plus(args, id);
			}
			return db.update(table, values, selection, args);
		}
	}
}
