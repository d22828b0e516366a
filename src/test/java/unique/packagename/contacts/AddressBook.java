package unique.packagename.contacts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for Android's contacts provider, which Robolectric lacks: raw contacts and their data rows, each raw
 * contact its own contact until an aggregation exception keeps two together. A status update goes to the contact
 * whose IM row has its handle; a contact is found by its lookup key and read as vCard too.
 */
public class AddressBook extends ContentProvider {

	static SQLiteDatabase db;

	private static final String NAME_OF = "(SELECT n.data1 FROM data n JOIN raw_contacts nr ON n.raw_contact_id = nr._id"
			+ " WHERE nr.contact_id = %s AND n.mimetype = 'vnd.android.cursor.item/name' ORDER BY n._id LIMIT 1)";
	private static final String CONTACTS = "(SELECT c.contact_id AS _id, " + String.format(NAME_OF, "c.contact_id")
			+ " AS display_name, " + String.format(NAME_OF, "c.contact_id") + " AS sort_key,"
			+ " NULL AS photo_thumb_uri, NULL AS photo_uri, NULL AS contact_presence, (SELECT s.status FROM status_updates s"
			+ " JOIN data i ON i.data1 = s.im_handle AND i.mimetype = 'vnd.android.cursor.item/im'"
			+ " JOIN raw_contacts ir ON i.raw_contact_id = ir._id WHERE ir.contact_id = c.contact_id"
			+ " ORDER BY s._id DESC LIMIT 1) AS contact_status,"
			+ " CAST(c.contact_id AS TEXT) AS lookup, MAX(c.starred) AS starred,"
			+ " EXISTS (SELECT 1 FROM data p JOIN raw_contacts pr ON p.raw_contact_id = pr._id"
			+ " WHERE pr.contact_id = c.contact_id AND p.mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number"
			+ " FROM raw_contacts c WHERE c.deleted = 0 GROUP BY c.contact_id)";
	private static final String DATA = "(SELECT d.*, d._id AS data_id, r.contact_id AS contact_id, r.account_name AS"
			+ " account_name, r.account_type AS account_type, r.aggregation_mode AS aggregation_mode, "
			+ String.format(NAME_OF, "r.contact_id") + " AS display_name, " + String.format(NAME_OF, "r.contact_id")
			+ " AS sort_key, NULL AS photo_thumb_uri, NULL AS photo_uri, CAST(r.contact_id AS TEXT) AS lookup,"
			+ " (SELECT MAX(s.starred) FROM raw_contacts s WHERE s.contact_id = r.contact_id) AS starred"
			+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id)";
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
		db.execSQL("CREATE TABLE status_updates (_id INTEGER PRIMARY KEY AUTOINCREMENT, im_handle TEXT, im_account TEXT,"
				+ " protocol INTEGER, custom_protocol TEXT, mode INTEGER, status TEXT, status_ts INTEGER)");
		return true;
	}

	public static long contactOf(long rawContactId) {
		Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ?",
				new String[] {String.valueOf(rawContactId)});
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	public static void join(long rawContactId1, long rawContactId2) {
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
				} else if (path.size() > 2 && "lookup".equals(path.get(1))) {
					selection = and(selection, "lookup = ?");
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

	/** A contact as vCard (contacts/as_vcard/&lt;lookup key&gt;): its name and numbers. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String name = null;
		Set<String> numbers = new LinkedHashSet<>();
		Cursor rows = db.rawQuery("SELECT d.mimetype, d.data1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
				+ " WHERE r.contact_id = ? ORDER BY d._id", new String[] {uri.getLastPathSegment()});
		while (rows.moveToNext()) {
			if ("vnd.android.cursor.item/name".equals(rows.getString(0)) && name == null) {
				name = rows.getString(1);
			} else if ("vnd.android.cursor.item/phone_v2".equals(rows.getString(0))) {
				numbers.add(rows.getString(1));
			}
		}
		rows.close();
		StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\n");
		for (String number : numbers) {
			card.append("TEL;TYPE=CELL:").append(number).append("\r\n");
		}
		card.append("END:VCARD\r\n");
		try {
			File file = File.createTempFile("contact", ".vcf");
			Files.write(file.toPath(), card.toString().getBytes("UTF-8"));
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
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
			case "status_updates":
				return ContentUris.withAppendedId(ContactsContract.StatusUpdates.CONTENT_URI,
						db.insert("status_updates", null, values));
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
		if ("contacts".equals(path.get(0))) {
			// a contact's columns (starred) are its raw contacts'
			return db.update("raw_contacts", values, "contact_id IN (SELECT _id FROM " + CONTACTS
					+ (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")", args);
		}
		String table = "raw_contacts".equals(path.get(0)) ? "raw_contacts" : "data";
		String id = path.get(path.size() - 1);
		if (TextUtils.isDigitsOnly(id)) {
			selection = and(selection, "_id = ?");
			args = plus(args, id);
		}
		return db.update(table, values, selection, args);
	}

	/**
	 * A contact of another account (as the phone's own address book keeps them), written through resolver; its raw
	 * contact id.
	 */
	public static long addContact(ContentResolver resolver, String accountName, String accountType, String name,
			String number) {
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
}
