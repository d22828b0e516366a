/*
 * Supplies contact photos through a PhotoCache and writes the starred flag back to the system
 * contacts provider. The cache is created with one loader, ContactPhotoLoader, which reads a
 * contact's photo stream by its id. getPhoto returns a cached bitmap at once. On a miss it returns
 * null and submits a LoadTask, carrying the caller's callback, to the cache's executor. clearCache
 * empties this cache before the superclass clears its own state.
 */
package app.contact.info;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.jalvatra.contacts.Contact;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.contact.callutil.PhotoCache;
import app.contact.callutil.PhotoCallback;
import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;

@Deprecated
public class NewContactsRepository extends ContactRepository {

    public static class ContactPhotoLoader implements PhotoCache.Loader {
        @Override
        public Bitmap load(final Object key) {
            // Keys must be Contact objects, because any other type fails this cast.
            final Contact c = (Contact) key;
            final ContentResolver cr = VippieApplication.getAppContentResolver();
            final long contactId = c.id;

            final Uri thumbUri = ContactsContract.Contacts.CONTENT_URI;
            final Uri requestUri = ContentUris.withAppendedId(thumbUri, contactId);
            // openContactPhotoInputStream returns null when the contact has no photo, and that
            // becomes a null bitmap.
            final InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, requestUri);
            return (input != null) ? BitmapFactory.decodeStream(input) : null;
        }

        @Override
        public boolean canLoad() {
            return true;
        }
    }

    public final PhotoCache<Contact> photoCache;
    private final Map<Contact, String> params;
    private final ExecutorService executorService;

    public NewContactsRepository() {
        AppLog.Logger.debug("NewContactsRepository instance");
        this.photoCache = new PhotoCache(new PhotoCache.Loader[]{new ContactPhotoLoader()});
        this.params = new HashMap<Contact, String>();
        this.executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public Bitmap getPhoto(Contact contact, PhotoCallback<Contact> callback) {
        Bitmap bitmap = null;
        // A null contact or one with id -1 gets no photo and starts no load.
        if (contact == null) {
            return null;
        }
        if (contact.id == -1L) {
            return null;
        }

        // A hit returns the cached bitmap. A miss returns null and queues a background load, and a
        // failed submit is only logged.
        PhotoCache.Entry cached = photoCache.get(contact);
        if (cached != null) {
            bitmap = cached.bitmap;
        } else {
            // not cached yet, load it in the background
            PhotoCache.LoadTask task = photoCache.new LoadTask(contact, callback);
            try {
                photoCache.executor.submit(task);
            } catch (Exception e) {
                AppLog.Logger.error(e);
            }
        }
        return bitmap;
    }

    @Override
    public void clearCache() {
        // The clear holds the lock of the cache map itself, so it does not interleave with other
        // code that locks the same map.
        synchronized (photoCache.cache) {
            photoCache.cache.clear();
        }
        super.clearCache();
    }

    @Override
    public int setStarred(Contact contact, boolean checked) {
        // Stores 1 or 0 under STARRED for the Contacts row whose _ID equals contact.id, and
        // returns the number of rows updated.
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.STARRED, checked ? 1 : 0);
        String[] params = new String[] { "" + contact.id };
        return contentResolver.update(
                ContactsContract.Contacts.CONTENT_URI,
                values,
                ContactsContract.CommonDataKinds.Phone._ID + "=?",
                params
        );
    }

}
