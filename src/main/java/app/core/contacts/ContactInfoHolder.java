package app.core.contacts;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.LruCache;

import com.jalvatra.contacts.Contact;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.config.LegacyConfig;
import app.core.util.Callback;
import lib.voip.contacts.ContactAvatarProvider;
import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;

/**
 * The legacy contact holder: the contact store plus the photos of the contacts, read from the
 * platform contacts provider and kept in a small memory cache.
 */
public class ContactInfoHolder extends ContactStore implements ContactAvatarProvider, LegacyConfig {

	public static final int MAX_CACHED_AVATARS = 64;

	public static ContactInfoHolder instance;

	public final LruCache<Long, Bitmap> avatars = new LruCache<Long, Bitmap>(MAX_CACHED_AVATARS);
	public final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static synchronized ContactInfoHolder getInstance() {
		if (instance == null) {
			instance = new ContactInfoHolder();
		}
		return instance;
	}

	/**
	 * A cached photo is returned at once. Otherwise, without a listener the photo is read now and
	 * returned; with a listener null is returned, the photo is read in the background and the
	 * listener is handed the contact when it is in the cache (or known to be missing). Contacts
	 * without a provider row (id below 0) have no photo.
	 */
	@Override
	public Bitmap loadAvatar(final Contact contact, final Callback<Contact> listener) {
		if (contact == null || contact.id < 0) {
			return null;
		}
		Bitmap cached = avatars.get(contact.id);
		if (cached != null) {
			return cached;
		}
		if (listener == null) {
			return readPhoto(contact.id);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				readPhoto(contact.id);
				listener.onResult(contact);
			}
		});
		return null;
	}

	/**
	 * A saved contact may have a new photo, so its cached one is dropped.
	 */
	@Override
	public void saveContact(Contact contact) {
		super.saveContact(contact);
		if (contact != null) {
			avatars.remove(contact.id);
		}
	}

	public final Bitmap readPhoto(long contactId) {
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Bitmap bitmap = null;
		try {
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
					VippieApplication.getAppContentResolver(), contactUri, true);
			if (input != null) {
				try {
					bitmap = BitmapFactory.decodeStream(input);
				} finally {
					input.close();
				}
			}
		} catch (Exception e) {
			AppLog.Logger.warn("ContactInfoHolder cannot read photo of contact " + contactId + ": " + e);
		}
		if (bitmap != null) {
			avatars.put(contactId, bitmap);
		}
		return bitmap;
	}

	/**
	 * Forgets every kept contact and photo.
	 */
	public void clear() {
		contacts.clear();
		avatars.evictAll();
	}
}
