package app.contact.info;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import app.contact.callutil.PhotoCallback;
import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;

/**
 * Reads contacts from the platform contacts provider into {@link Contact} objects: the contact's
 * name, lookup key, star and photo, its numbers ({@link Phone}) and what the app's own raw contact
 * (the one of the app's account type, written by the contacts sync) adds to them: the app login of
 * a number (free-call rows), the block and favourite flags kept in the label of the app's phone
 * rows ("Ring Nest:Work:B") and the id those rows carry.
 * <p>
 * The find* methods read the provider on every call; the get* methods answer from a cache filled
 * by what they read and by {@link #loadCache()}, which the repository clears whenever the provider
 * reports a change. Without the contacts permission nothing is found. The one instance is held by
 * util.StringUtils.
 */
public class ContactRepository implements ContactSource {

    private static final String MIMETYPE_FREE_CALL = "vnd.android.cursor.item/vnd.com.callmama.rcs.phone";
    private static final String MIMETYPE_CALL_OUT = "vnd.android.cursor.item/vnd.com.callmama.rcs.phone.out";

    /** The data rows a contact is built from; they come sorted by contact id. */
    private static final String ROWS_SELECTION = ContactsContract.Data.MIMETYPE + " IN (?,?,?,?)";
    private static final String[] ROW_MIMETYPES = {
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            MIMETYPE_FREE_CALL,
            MIMETYPE_CALL_OUT};

    private static final String[] ROW_PROJECTION = {
            ContactsContract.Data._ID,
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA2,
            ContactsContract.Data.DATA3,
            ContactsContract.Data.DATA4,
            ContactsContract.Data.DATA6,
            ContactsContract.Data.DATA7,
            ContactsContract.Data.IS_SUPER_PRIMARY,
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.STARRED,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
    private static final int ROW_ID = 0;
    private static final int ROW_CONTACT_ID = 1;
    private static final int ROW_RAW_CONTACT_ID = 2;
    private static final int ROW_MIMETYPE = 3;
    private static final int ROW_DATA1 = 4;
    private static final int ROW_DATA2 = 5;
    private static final int ROW_DATA3 = 6;
    private static final int ROW_DATA4 = 7;
    private static final int ROW_DATA6 = 8;
    private static final int ROW_DATA7 = 9;
    private static final int ROW_SUPER_PRIMARY = 10;
    private static final int ROW_ACCOUNT_TYPE = 11;

    /** The contact columns alone, for a contact that has none of the rows above. */
    private static final String[] CONTACT_PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.STARRED,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};

    /**
     * What the get* methods have read. contactsByNumber is keyed by every form of each number
     * (as the address book and the app's rows hold it, with only its digits, and without "+" or
     * "00": "+48 600 100 200" gives "+48 600 100 200", "+48600100200" and "48600100200") and by
     * the app login of each number. A key may map to null: the lookup of that number found nothing.
     */
    public static class Cache {
        public final Map<String, Contact> contactsByNumber = new HashMap<String, Contact>();
        public final Map<Long, Contact> contactsById = new HashMap<Long, Contact>();
        /** Every contact was read by {@link #loadCache()}. */
        public boolean loaded;

        /**
         * @param numbers the numbers the contact's rows hold besides those of its phones; may be
         *        null
         */
        public void put(Contact contact, List<String> numbers) {
            contactsById.put(contact.id, contact);
            if (numbers != null) {
                for (String number : numbers) {
                    for (String key : numberKeys(number)) {
                        contactsByNumber.put(key, contact);
                    }
                }
            }
            for (Phone phone : contact.phones) {
                for (String key : numberKeys(phone.number)) {
                    contactsByNumber.put(key, contact);
                }
                if (!TextUtils.isEmpty(phone.login)) {
                    contactsByNumber.put(phone.login, contact);
                }
            }
        }

        /** Drops the contact under every key it is kept with. */
        public void remove(Contact contact) {
            contactsById.remove(contact.id);
            Iterator<Contact> it = contactsByNumber.values().iterator();
            while (it.hasNext()) {
                if (it.next() == contact) {
                    it.remove();
                }
            }
        }

        public void clear() {
            contactsByNumber.clear();
            contactsById.clear();
            loaded = false;
        }
    }

    public final Context context;
    public final ContentResolver contentResolver;
    public final Cache cache = new Cache();
    /** The account type of the app's own raw contacts. */
    private final String accountType;
    /**
     * Every number the rows of a contact read hold (the address book's "600 100 200" and the app's
     * "+48600100200" of one phone), for the cache keys. Weak: it holds a contact only while the
     * caller does (Contact keeps Object's identity equality).
     */
    private final Map<Contact, List<String>> rowNumbers =
            Collections.synchronizedMap(new WeakHashMap<Contact, List<String>>());
    /** Counts the clears of the cache; guarded by cache. */
    private int cacheGeneration;

    public ContactRepository(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.contentResolver = this.context.getContentResolver();
        this.accountType = this.context.getString(R.string.account_type);
        // Anything the provider changes (a sync, an edit, a star) makes the cache stale.
        contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        clearCache();
                    }
                });
    }

    /**
     * A repository over the application's context.
     */
    protected ContactRepository() {
        this(VippieApplication.instance);
    }

    @Override
    public Contact findById(long id) {
        if (id < 0) {
            return null;
        }
        String[] args = new String[ROW_MIMETYPES.length + 1];
        System.arraycopy(ROW_MIMETYPES, 0, args, 0, ROW_MIMETYPES.length);
        args[ROW_MIMETYPES.length] = String.valueOf(id);
        Map<Long, Contact> contacts = readContacts(ContactsContract.Data.CONTENT_URI, ROW_PROJECTION,
                ROWS_SELECTION + " AND " + ContactsContract.Data.CONTACT_ID + "=?", args);
        Contact contact = contacts.get(id);
        if (contact == null) {
            // A contact with only other rows (an e-mail address, say) still has its name and photo.
            contacts = readContacts(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
                    CONTACT_PROJECTION, null, null);
            contact = contacts.get(id);
        }
        return contact;
    }

    @Override
    public Contact findContact(long id) {
        return findById(id);
    }

    @Override
    public Contact findByLookupKey(String lookupKey) {
        if (TextUtils.isEmpty(lookupKey)) {
            return null;
        }
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        Uri contactUri;
        try {
            // The provider finds the contact even after it was joined with or split from others.
            contactUri = ContactsContract.Contacts.lookupContact(contentResolver, lookupUri);
        } catch (RuntimeException e) {
            AppLog.Logger.warn("ContactRepository: lookup key " + lookupKey, e);
            return null;
        }
        return contactUri == null ? null : findById(ContentUris.parseId(contactUri));
    }

    @Override
    public Contact findByName(String name, boolean appOnly) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (long id : queryIds(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{name})) {
            Contact contact = findById(id);
            if (matches(contact, appOnly)) {
                return contact;
            }
        }
        return null;
    }

    @Override
    public Contact findByNumber(String number, boolean appOnly) {
        if (TextUtils.isEmpty(number) || !isPhoneNumber(number)) {
            return null;
        }
        // The provider's own number match: it ignores formatting and a missing country code.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        for (long id : queryIds(uri, ContactsContract.PhoneLookup._ID, null, null)) {
            Contact contact = findById(id);
            if (matches(contact, appOnly)) {
                return contact;
            }
        }
        // The app's own rows of a number that has no phone row of its own; they hold it with "+".
        List<String> keys = numberKeys(number);
        String digits = number.replaceAll("[^0-9*#]", "");
        String international = "+" + (digits.startsWith("00") ? digits.substring(2) : digits);
        if (!keys.contains(international)) {
            keys.add(international);
        }
        StringBuilder selection = new StringBuilder(ContactsContract.Data.MIMETYPE).append(" IN (?,?) AND ")
                .append(ContactsContract.Data.DATA4).append(" IN (");
        String[] args = new String[2 + keys.size()];
        args[0] = MIMETYPE_FREE_CALL;
        args[1] = MIMETYPE_CALL_OUT;
        for (int i = 0; i < keys.size(); i++) {
            selection.append(i == 0 ? "?" : ",?");
            args[2 + i] = keys.get(i);
        }
        selection.append(')');
        for (long id : queryIds(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.CONTACT_ID,
                selection.toString(), args)) {
            Contact contact = findById(id);
            if (matches(contact, appOnly)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * The contact of an app login or a number; see {@link #findContact(String, String, boolean)}.
     */
    public Contact findContact(String user, boolean appOnly) {
        return findContact(user, null, appOnly);
    }

    /**
     * The contact whose number carries the app login user, else the contact with the number user,
     * else, when name is given, the contact with that display name. With appOnly only a contact
     * that the app's own account holds is answered.
     */
    public Contact findContact(String user, String name, boolean appOnly) {
        Contact contact = null;
        if (!TextUtils.isEmpty(user)) {
            for (long id : queryIds(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA3 + "=?",
                    new String[]{MIMETYPE_FREE_CALL, user})) {
                contact = findById(id);
                if (matches(contact, appOnly)) {
                    break;
                }
                contact = null;
            }
            if (contact == null) {
                contact = findByNumber(user, appOnly);
            }
        }
        if (contact == null && !TextUtils.isEmpty(name)) {
            contact = findByName(name, appOnly);
        }
        return contact;
    }

    /**
     * The contact of the uri's user part (an app login or a number), else of its number.
     */
    public Contact findByUri(SipUri uri) {
        if (uri == null) {
            return null;
        }
        Contact contact = findContact(uri.getUser(), false);
        if (contact == null && !TextUtils.isEmpty(uri.number) && !uri.number.equals(uri.getUser())) {
            contact = findByNumber(uri.number, false);
        }
        return contact;
    }

    /**
     * The contact of the other party of a one-to-one conversation, from the cache when it is there.
     */
    public Contact queryPairUser(SipUri uri) {
        return getContact(uri);
    }

    @Override
    public Contact getContact(long id) {
        synchronized (cache) {
            Contact cached = cache.contactsById.get(id);
            if (cached != null) {
                return cached;
            }
        }
        Contact contact = findById(id);
        remember(contact, null);
        return contact;
    }

    /**
     * The same as {@link #getContact(long)}.
     */
    public Contact getContactById(long id) {
        return getContact(id);
    }

    /**
     * {@link #findByUri(SipUri)}, from the cache when the uri's user is there.
     */
    public Contact getContact(SipUri uri) {
        if (uri == null) {
            return null;
        }
        Contact cached = cached(uri.getUser(), false);
        if (cached != null) {
            return cached;
        }
        Contact contact = findByUri(uri);
        remember(contact, uri.getUser());
        return contact;
    }

    /**
     * {@link #findContact(String, String, boolean)}, from the cache when user is there.
     */
    public Contact getContact(String user, String name, boolean appOnly) {
        Contact cached = cached(user, appOnly);
        if (cached != null) {
            return cached;
        }
        Contact contact = findContact(user, name, appOnly);
        remember(contact, user);
        return contact;
    }

    /**
     * Forgets the contact kept for the app login or number user, so that the next get* reads it
     * afresh.
     */
    public void CacheBustContact(String user) {
        if (user == null) {
            return;
        }
        synchronized (cache) {
            Contact contact = cache.contactsByNumber.remove(user);
            if (contact != null) {
                cache.remove(contact);
            }
        }
    }

    /**
     * Reads every contact with a name or a number into the cache, once until the cache is cleared.
     */
    public void loadCache() {
        int generation;
        synchronized (cache) {
            if (cache.loaded) {
                return;
            }
            generation = cacheGeneration;
        }
        Map<Long, Contact> contacts = readContacts(ContactsContract.Data.CONTENT_URI, ROW_PROJECTION,
                ROWS_SELECTION, ROW_MIMETYPES.clone());
        synchronized (cache) {
            if (generation != cacheGeneration) {
                // The provider changed while reading: what was read may be stale.
                return;
            }
            for (Contact contact : contacts.values()) {
                cache.put(contact, rowNumbers.get(contact));
            }
            cache.loaded = true;
        }
    }

    public void clearCache() {
        synchronized (cache) {
            cacheGeneration++;
            cache.clear();
        }
    }

    /**
     * Stars or unstars the contact in the address book.
     *
     * @return the number of contacts changed: 1, or 0 when the contact is not stored
     */
    public int setStarred(Contact contact, boolean checked) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.STARRED, checked ? 1 : 0);
        int rows = contentResolver.update(ContactsContract.Contacts.CONTENT_URI, values,
                ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(contact.id)});
        if (rows > 0) {
            contact.favorite = checked;
        }
        return rows;
    }

    /**
     * The contact's address-book photo, read at once; null when it has none or is not stored.
     * The callback is for subclasses that load photos later; this class never calls it.
     */
    public Bitmap getPhoto(Contact contact, PhotoCallback<Contact> callback) {
        if (contact == null || contact.id < 0) {
            return null;
        }
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id);
        InputStream input = null;
        try {
            input = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri);
            return input == null ? null : BitmapFactory.decodeStream(input);
        } catch (RuntimeException e) {
            AppLog.Logger.warn("ContactRepository: photo of " + contact.id, e);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                    // nothing left to read
                }
            }
        }
    }

    /**
     * Looks up one number (an app login too) in the background and tells the callback on the main
     * thread; the answer, found or not, is kept in the cache under that number.
     */
    public class LookupTask extends AsyncTask<String, Void, Contact> {
        private final boolean appOnly;
        private final ContactCallback callback;
        private final boolean refresh;

        /**
         * @param appOnly only a contact that the app's own account holds
         * @param refresh read the provider even when the cache has an answer
         */
        public LookupTask(boolean appOnly, ContactCallback callback, boolean refresh) {
            this.appOnly = appOnly;
            this.callback = callback;
            this.refresh = refresh;
        }

        @Override
        protected Contact doInBackground(String... numbers) {
            String number = numbers.length > 0 ? numbers[0] : null;
            if (TextUtils.isEmpty(number)) {
                return null;
            }
            if (!refresh) {
                synchronized (cache) {
                    if (cache.contactsByNumber.containsKey(number)) {
                        Contact cached = cache.contactsByNumber.get(number);
                        if (cached == null || matches(cached, appOnly)) {
                            return cached;
                        }
                    }
                }
            }
            Contact contact = findContact(number, null, appOnly);
            synchronized (cache) {
                if (contact != null) {
                    cache.put(contact, rowNumbers.get(contact));
                    cache.contactsByNumber.put(number, contact);
                } else if (!appOnly) {
                    cache.contactsByNumber.put(number, null);
                }
            }
            return contact;
        }

        @Override
        protected void onPostExecute(Contact contact) {
            if (callback != null) {
                callback.onContactLoaded(contact);
            }
        }
    }

    private Contact cached(String user, boolean appOnly) {
        if (TextUtils.isEmpty(user)) {
            return null;
        }
        synchronized (cache) {
            Contact cached = cache.contactsByNumber.get(user);
            return matches(cached, appOnly) ? cached : null;
        }
    }

    private void remember(Contact contact, String user) {
        if (contact == null) {
            return;
        }
        synchronized (cache) {
            cache.put(contact, rowNumbers.get(contact));
            if (!TextUtils.isEmpty(user)) {
                cache.contactsByNumber.put(user, contact);
            }
        }
    }

    private static boolean matches(Contact contact, boolean appOnly) {
        return contact != null && (!appOnly || contact.rawContactId >= 0);
    }

    /**
     * The distinct ids in column idColumn of the rows, in their order; none without the contacts
     * permission.
     */
    private List<Long> queryIds(Uri uri, String idColumn, String selection, String[] args) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = query(uri, new String[]{idColumn}, selection, args, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
            } finally {
                c.close();
            }
        }
        return ids;
    }

    private Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        try {
            return contentResolver.query(uri, projection, selection, args, sortOrder);
        } catch (SecurityException e) {
            // No READ_CONTACTS: the address book is out of reach.
            AppLog.Logger.warn("ContactRepository: no access to contacts", e);
            return null;
        }
    }

    /**
     * Builds contacts, keyed by contact id, from data rows of {@link #ROW_PROJECTION} or from
     * contact rows of {@link #CONTACT_PROJECTION}.
     */
    private Map<Long, Contact> readContacts(Uri uri, String[] projection, String selection, String[] args) {
        Map<Long, Contact> contacts = new LinkedHashMap<Long, Contact>();
        Map<Long, List<String>> numbers = new HashMap<Long, List<String>>();
        boolean rows = projection == ROW_PROJECTION;
        Cursor c = query(uri, projection, selection, args, rows ? ContactsContract.Data.CONTACT_ID : null);
        if (c == null) {
            return contacts;
        }
        try {
            int idIndex = rows ? ROW_CONTACT_ID : 0;
            int nameIndex = c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
            int lookupIndex = c.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY);
            int starredIndex = c.getColumnIndexOrThrow(ContactsContract.Contacts.STARRED);
            int photoIndex = c.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI);
            int thumbnailIndex = c.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
            while (c.moveToNext()) {
                long contactId = c.getLong(idIndex);
                Contact contact = contacts.get(contactId);
                if (contact == null) {
                    contact = new Contact();
                    contact.id = contactId;
                    contact.displayName = c.getString(nameIndex);
                    contact.name = contact.displayName;
                    contact.lookupKey = c.getString(lookupIndex);
                    contact.favorite = c.getInt(starredIndex) != 0;
                    contact.photoUri = c.getString(photoIndex);
                    contact.thumbnailUri = c.getString(thumbnailIndex);
                    contacts.put(contactId, contact);
                    numbers.put(contactId, new ArrayList<String>());
                }
                if (rows) {
                    applyRow(contact, c, numbers.get(contactId));
                }
            }
        } finally {
            c.close();
        }
        for (Contact contact : contacts.values()) {
            rowNumbers.put(contact, numbers.get(contact.id));
            for (Phone phone : contact.phones) {
                if (phone.blocked) {
                    contact.settings.blocked = true;
                }
            }
        }
        return contacts;
    }

    /**
     * Adds what one data row holds to the contact, and the number it holds to numbers.
     */
    private void applyRow(Contact contact, Cursor c, List<String> numbers) {
        String mimetype = c.getString(ROW_MIMETYPE);
        long rawContactId = c.getLong(ROW_RAW_CONTACT_ID);
        boolean own = accountType.equals(c.getString(ROW_ACCOUNT_TYPE));
        if (own) {
            contact.rawContactId = rawContactId;
            contact.group = true;
        } else if (!contact.groupIds.contains(rawContactId)) {
            // The other raw contacts the app's raw contact is kept together with.
            contact.groupIds.add(rawContactId);
        }

        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
            String name = c.getString(ROW_DATA1);
            if (!TextUtils.isEmpty(name) && (own || TextUtils.isEmpty(contact.name))) {
                contact.name = name;
            }
        } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
            String number = c.getString(ROW_DATA1);
            Phone phone = phoneFor(contact, number, null);
            if (phone == null) {
                return;
            }
            numbers.add(number);
            phone.labelType = c.getInt(ROW_DATA2);
            phone.isFavorite |= c.getInt(ROW_SUPER_PRIMARY) != 0;
            String label = c.getString(ROW_DATA3);
            if (own) {
                // The app's row: "<account label>[:<label>[:A|B|C]]", B blocked, A favourite, C both.
                phone.dataId = c.getLong(ROW_ID);
                phone.isPbx = false;
                if (label != null) {
                    String[] parts = label.split(":", -1);
                    if (parts.length > 1 && !TextUtils.isEmpty(parts[1])) {
                        phone.label = parts[1];
                    }
                    String flag = parts.length > 2 ? parts[2] : "";
                    phone.blocked = "B".equals(flag) || "C".equals(flag);
                    phone.isFavorite |= "A".equals(flag) || "C".equals(flag);
                }
            } else {
                if (phone.dataId < 0) {
                    phone.dataId = c.getLong(ROW_ID);
                }
                if (TextUtils.isEmpty(phone.label)) {
                    phone.label = label;
                }
            }
        } else {
            // Free-call row: DATA3 the login, DATA4 the number; call-out row: both the number.
            // DATA6 marks the primary number, DATA7 is the id the sync keeps with it.
            boolean freeCall = MIMETYPE_FREE_CALL.equals(mimetype);
            String number = c.getString(ROW_DATA4);
            if (TextUtils.isEmpty(number)) {
                number = c.getString(ROW_DATA1);
            }
            String login = freeCall ? c.getString(ROW_DATA3) : null;
            Phone phone = phoneFor(contact, number, login);
            if (phone == null) {
                return;
            }
            numbers.add(number);
            phone.isPbx = false;
            if (TextUtils.isEmpty(phone.labelId)) {
                phone.labelId = c.getString(ROW_DATA7);
            }
            phone.isFavorite |= "1".equals(c.getString(ROW_DATA6));
            if (freeCall && !TextUtils.isEmpty(login)) {
                phone.login = login;
                phone.user = login;
                phone.paid = false;
            }
        }
    }

    /**
     * The contact's phone with this number (compared loosely), added when it has none yet: an app
     * user's number when login is given, else one reached through the paid route.
     */
    private static Phone phoneFor(Contact contact, String number, String login) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        for (Phone phone : contact.phones) {
            if (PhoneNumberUtils.compare(phone.number, number)) {
                return phone;
            }
        }
        Phone phone = new Phone(number, login, 0, null, TextUtils.isEmpty(login));
        phone.isPbx = true; // a plain number until one of the app's rows is read for it
        contact.phones.add(phone);
        return phone;
    }

    private static boolean isPhoneNumber(String s) {
        return s.matches("[0-9*#+() .-]+") && s.matches(".*[0-9].*");
    }

    /**
     * The forms a number is kept under in the cache: as given, with only its digits ('*' and '#'
     * kept, a '+' in front when it had one), and that without "+" or "00". Text that is not a
     * number is kept as it is.
     */
    static List<String> numberKeys(String number) {
        List<String> keys = new ArrayList<String>(3);
        if (TextUtils.isEmpty(number)) {
            return keys;
        }
        keys.add(number);
        if (!isPhoneNumber(number)) {
            return keys;
        }
        String digits = number.replaceAll("[^0-9*#]", "");
        String compact = number.trim().startsWith("+") ? "+" + digits : digits;
        String bare = digits.startsWith("00") && !number.trim().startsWith("+") ? digits.substring(2) : digits;
        if (!keys.contains(compact)) {
            keys.add(compact);
        }
        if (!keys.contains(bare)) {
            keys.add(bare);
        }
        return keys;
    }
}
