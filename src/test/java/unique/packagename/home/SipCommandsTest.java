package unique.packagename.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import app.account.AccountAuthenticator;
import app.sip.SipManager2;
import backend.ChatHistory;
import events.sync2.EventsSyncAdapter;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.AddressBook;

/**
 * The server's "SIPLINK_COMMAND" texts over SIP: "contacts add" gives an address-book contact the app's rows for a
 * number that became an app user, "contacts del" takes them away again. The same command kept in the history
 * comes with the events sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class SipCommandsTest {

	private static final String PEER = "447700900555";

	private HomeFixture fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	/** The rows of the app's account for PEER's login; only those of contactId when it is not negative. */
	private static int appRows(Application app, Account me, long contactId) {
		String selection = ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.Data.SYNC1 + "=?";
		String[] args = {me.type, PEER, String.valueOf(contactId)};
		if (contactId < 0) {
			args = new String[] {me.type, PEER};
		} else {
			selection += " AND " + ContactsContract.Data.CONTACT_ID + "=?";
		}
		Cursor rows = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"_id"},
				selection, args, null);
		int count = rows.getCount();
		rows.close();
		return count;
	}

	/**
	 * The address book with "Alice Smith" of PEER's number (not an app contact yet), after the first contacts sync;
	 * the raw contact's id.
	 */
	private static long addressBookContact(Application app, Account me) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		// commands are only followed once the first contacts sync has finished
		AccountManager.get(app).setUserData(me, "com.callmama.rcs.CONTACTS_FINISHED_SYNC", "true");

		ContentValues raw = new ContentValues();
		raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, "ann@example.com");
		raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
		long rawId = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
		ContentValues name = new ContentValues();
		name.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		name.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Alice Smith");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
		ContentValues phone = new ContentValues();
		phone.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+" + PEER);
		phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
		return rawId;
	}

	@Test
	public void contactsAddAndDelCommandsChangeTheAppsRows() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Account me = AccountAuthenticator.getAccount(app);
		long rawId = addressBookContact(app, me);
		long contactId = AddressBook.contactOf(rawId);

		VippieApplication.triggerRegister();
		assertTrue("not registered", HomeFixture.waitFor(SipManager2::isRegistered, 15000));

		String phones = "{\"phones\":[{\"id\":" + contactId + ",\"n\":\"" + PEER + "\",\"l\":\"" + PEER + "\"}]}";
		// the server's own MESSAGE to this device
		String server = "sip:server@127.0.0.1";
		PJSIPWrapper.receiveMessage(server, "sip:" + HomeFixture.LOGIN, "SIPLINK_COMMAND:contacts add:" + phones, null);
		assertTrue("no app rows added", HomeFixture.waitFor(() -> appRows(app, me, -1) > 0, 10000));
		// the rows come in one batch, applied step by step, whose last step joins them to the contact
		assertTrue("the app's rows are not joined to the contact",
				HomeFixture.waitFor(() -> appRows(app, me, -1) == appRows(app, me, contactId), 10000));

		PJSIPWrapper.receiveMessage(server, "sip:" + HomeFixture.LOGIN, "SIPLINK_COMMAND:contacts del:" + phones, null);
		assertTrue("app rows not removed", HomeFixture.waitFor(() -> appRows(app, me, -1) == 0, 10000));
		Cursor left = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"_id"},
				ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[] {String.valueOf(rawId)}, null);
		assertEquals("the address-book contact went too", 2, left.getCount());
		left.close();
	}

	@Test
	public void contactsAddCommandComesWithTheEventsSync() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Account me = AccountAuthenticator.getAccount(app);
		long contactId = AddressBook.contactOf(addressBookContact(app, me));

		// the server keeps its command in the account's history as a deleted event
		String phones = "{\"phones\":[{\"id\":" + contactId + ",\"n\":\"" + PEER + "\",\"l\":\"" + PEER + "\"}]}";
		long now = System.currentTimeMillis();
		fixture.state.chats.recordMessage("server", HomeFixture.LOGIN, "SIPLINK_COMMAND:contacts add:" + phones, now);
		List<Integer> ids = new ArrayList<>();
		for (ChatHistory.Event event : fixture.state.chats.list(HomeFixture.LOGIN, "server")) {
			ids.add(event.id);
		}
		fixture.state.chats.delete(HomeFixture.LOGIN, ids, now);

		new EventsSyncAdapter(app, true).onPerformSync(me, new Bundle(), "com.callmama.rcs.db.provider", null,
				new SyncResult());
		assertTrue("no app rows added", HomeFixture.waitFor(() -> appRows(app, me, contactId) > 0, 10000));
	}
}
