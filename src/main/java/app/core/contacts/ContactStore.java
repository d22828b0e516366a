package app.core.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract;

import com.jalvatra.contacts.Contact;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unique.packagename.VippieApplication;

/**
 * Process-wide store of contact state changed by the app: the favourite flag is written to the
 * platform contacts provider, and the latest copy of each changed contact is kept by id.
 */
public class ContactStore {

	public final Map<Long, Contact> contacts = new ConcurrentHashMap<Long, Contact>();

	/**
	 * The store is the same object as the legacy contact holder.
	 */
	public static ContactStore getInstance() {
		return ContactInfoHolder.getInstance();
	}

	/**
	 * Writes STARRED of the contact's row. Returns the number of rows changed; a contact that has
	 * no row in the provider (id below 0) changes none.
	 */
	public int setFavorite(Contact contact, boolean favorite) {
		if (contact == null || contact.id < 0) {
			return 0;
		}
		ContentResolver resolver = VippieApplication.getAppContentResolver();
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.STARRED, favorite ? 1 : 0);
		int count = resolver.update(ContactsContract.Contacts.CONTENT_URI, values,
				ContactsContract.Contacts._ID + "=?", new String[] {String.valueOf(contact.id)});
		if (count > 0) {
			contact.favorite = favorite;
		}
		return count;
	}

	/**
	 * Keeps this copy as the current state of the contact.
	 */
	public void saveContact(Contact contact) {
		if (contact != null) {
			contacts.put(contact.id, contact);
		}
	}
}
