package app.contacts.list;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.HashMap;

import app.account.AccountAuthenticator;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

/**
 * Queries the raw contact entities of the app account for photo rows and video capability rows.
 */
public class ContactsQuery {

	/** Projection for contacts query. */
	public static final String[] PROJECTION = { ContactsContract.RawContactsEntity.CONTACT_ID, ContactsContract.RawContactsEntity._ID,
			ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA10, ContactsContract.Data.DATA11 };

	/**
	 * Mime-types of the rows that are loaded.
	 */
	public static final String[] MIME_TYPES = { "vnd.android.cursor.item/vnd.com.callmama.rcs.video" // video capability rows
			, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE // photo
	};

	/**
	 * Selection that restricts the query to rows of {@link #MIME_TYPES}.
	 */
	public static final String SELECTION = new StringBuilder(ContactsContract.Data.MIMETYPE).append(" in ('")
			.append(TextUtils.join("','", MIME_TYPES)).append("')").toString();

	/**
	 * Returns null when there is no app account or its name is empty, so callers must handle null.
	 * The result is sorted by contact id, and loadContactInfo relies on that order.
	 */
	public static Loader<Cursor> createLoader(Activity activity) {
		Account account = AccountAuthenticator.getAccount(activity);
		if (account != null && !TextUtils.isEmpty(account.name)) {
			// The account name and type parameters limit the entities to raw contacts of this
			// account.
			Uri uri = ContactsContract.RawContactsEntity.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).build();
			return new CursorLoader(activity, uri, PROJECTION, SELECTION, null, ContactsContract.RawContactsEntity.CONTACT_ID);
		}
		return null;
	}

	/**
	 * Expects the cursor sorted by contact id (column 0) so each contact's rows come together. If
	 * a contact's rows are split, a later run replaces its earlier map entry. An empty cursor
	 * leaves the map untouched, and the map is never cleared here.
	 */
	public static void loadContactInfo(Cursor c, HashMap<Long, ContactInfo> contactInfoMap) {
		// -1 never matches a provider id, so the first row always creates an entry.
		long prevContactId = -1L;
		ContactInfo contactInfo = null;
		if (!c.moveToFirst()) {
			return;
		}
		do {
			if (prevContactId != c.getLong(0)) {
				// entry for new contact detected, create entry
				prevContactId = c.getLong(0);
				// The raw contact id comes from the contact's first row. The photo URI is built
				// from this id even when the photo row belongs to another raw contact.
				contactInfo = new ContactInfo(prevContactId, c.getLong(1)); // init contact info entry (rawContactId) and insert to map
				contactInfoMap.put(prevContactId, contactInfo);
			}
			String mime = c.getString(2);
			if ("vnd.android.cursor.item/vnd.com.callmama.rcs.video".equals(mime)) {
				// Column 3 is DATA10; any positive value counts as video capable. If there are
				// several video rows, the last one wins.
				contactInfo.hasVideo = c.getInt(3) > 0;
				c.getString(3);
			} else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mime)) {
				// prepare photo URI
				contactInfo.photoUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contactInfo.rawContactId).toString();
			} // default case: nothing
		} while (c.moveToNext());
	}

}
