package app.contact.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How the provider's rows of one person become one contact: the number of the address book
 * ("600 100 200") and the app's own rows for it ("+48600100200", login "alice", label
 * "Ring Nest:Work:B") are one number, reached for free, blocked; and that contact is found in the
 * cache by each form of the number and by the login (the shared-card avatar looks it up by the
 * card's number as it is written).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactRepositoryTest {

    /** Answers every query with all its rows, in the columns asked for. */
    public static class FakeContactsProvider extends ContentProvider {
        public static final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        String ownType = app.getString(R.string.account_type);
        FakeContactsProvider.rows.clear();
        // Alice: a raw contact of another account and the app's own one, joined as contact 7.
        row(1, 7, 70, "com.google", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                "Alice Smith", null, null, null, null, null);
        row(2, 7, 70, "com.google", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                "600 100 200", "2", null, null, null, null);
        row(3, 7, 71, ownType, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                "+48600100200", "2", "Ring Nest:Work:B", null, null, null);
        row(4, 7, 71, ownType, "vnd.android.cursor.item/vnd.com.callmama.rcs.phone",
                "+48600100200", "Free call", "alice", "+48600100200", "1", "h1");
        // Bob: only in another account.
        row(5, 8, 80, "com.google", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                "+44 20 7946 0018", "3", null, null, null, null);
    }

    private static void row(long id, long contactId, long rawContactId, String accountType, String mimetype,
            String data1, String data2, String data3, String data4, String data6, String data7) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put(ContactsContract.Data._ID, id);
        row.put(ContactsContract.Data.CONTACT_ID, contactId);
        row.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        row.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        row.put(ContactsContract.Data.MIMETYPE, mimetype);
        row.put(ContactsContract.Data.DATA1, data1);
        row.put(ContactsContract.Data.DATA2, data2);
        row.put(ContactsContract.Data.DATA3, data3);
        row.put(ContactsContract.Data.DATA4, data4);
        row.put(ContactsContract.Data.DATA6, data6);
        row.put(ContactsContract.Data.DATA7, data7);
        row.put(ContactsContract.Data.IS_SUPER_PRIMARY, 0);
        row.put(ContactsContract.Contacts.DISPLAY_NAME, contactId == 7 ? "Alice Smith" : "Bob");
        row.put(ContactsContract.Contacts.LOOKUP_KEY, "lk" + contactId);
        row.put(ContactsContract.Contacts.STARRED, contactId == 7 ? 1 : 0);
        FakeContactsProvider.rows.add(row);
    }

    @Test
    public void theAppsRowsJoinTheAddressBookNumber() {
        ContactRepository repository = new ContactRepository(app);
        repository.loadCache();

        Contact alice = repository.cache.contactsById.get(7L);
        assertNotNull(alice);
        assertEquals("Alice Smith", alice.displayName);
        assertTrue(alice.favorite);
        assertEquals(71L, alice.rawContactId);
        assertEquals(1, alice.groupIds.size());
        assertEquals(Long.valueOf(70L), alice.groupIds.get(0));

        assertEquals(1, alice.phones.size());
        Phone phone = alice.phones.get(0);
        assertEquals("alice", phone.login);
        assertEquals("alice", phone.getUser());
        assertFalse(phone.paid);
        assertFalse(phone.isPbx);
        assertTrue(phone.blocked);
        assertTrue(alice.getSettings().blocked);
        assertEquals("Work", phone.label);
        assertEquals("h1", phone.labelId);
        assertTrue(phone.isFavorite);
        assertEquals(3L, phone.dataId);
        assertSame(phone, alice.getSipUri());

        Contact bob = repository.cache.contactsById.get(8L);
        assertEquals(-1L, bob.rawContactId);
        assertTrue(bob.phones.get(0).paid);
        assertTrue(bob.phones.get(0).isPbx);
        assertFalse(bob.getSettings().blocked);
    }

    @Test
    public void theCacheKnowsEveryFormOfANumberAndTheLogin() {
        ContactRepository repository = new ContactRepository(app);
        repository.loadCache();

        Contact alice = repository.cache.contactsById.get(7L);
        for (String key : new String[]{"600 100 200", "600100200", "+48600100200", "48600100200", "alice"}) {
            assertSame(key, alice, repository.cache.contactsByNumber.get(key));
        }
        Contact bob = repository.cache.contactsById.get(8L);
        for (String key : new String[]{"+44 20 7946 0018", "+442079460018", "442079460018"}) {
            assertSame(key, bob, repository.cache.contactsByNumber.get(key));
        }

        repository.CacheBustContact("alice");
        assertFalse(repository.cache.contactsById.containsKey(7L));
        assertFalse(repository.cache.contactsByNumber.containsKey("600100200"));
        assertSame(bob, repository.cache.contactsByNumber.get("442079460018"));
    }
}
