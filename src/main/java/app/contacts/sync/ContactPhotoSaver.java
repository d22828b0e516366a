/*
 * Replaces the stored image of a photo data row belonging to the account from
 * AccountAuthenticator, then drops that contact's cached images. saveContactPhoto takes the first
 * photo row whose SYNC1 equals the account name and queues an in-place update through
 * ContactDataBuilder.setPhotoAndRegister. It then flushes that one-off batch. When a bitmap was
 * given, it deletes both cached image URIs of the matching contact from AppImageLoader.
 */
package app.contacts.sync;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.jalvatra.contacts.Contact;

import java.io.ByteArrayOutputStream;

import util.StringUtils;

import app.account.AccountAuthenticator;
import app.contact.info.ContactRepository;
import app.contact.info.ContactSource;

import contacts.sync.BatchOperation;

import unique.packagename.util.imageloader.AppImageLoader;

public class ContactPhotoSaver {

    public void saveContactPhoto(Context context, Bitmap bitmap, long id) {
        Account account = AccountAuthenticator.getAccount(context);
        // The account name and type query parameters limit results to data rows of raw contacts in
        // that account.
        Uri dataUri =
                ContactsContract.Data.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME,
                                account.name)
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE,
                                account.type).build();
        // The account name is a bound argument, while the photo MIME type is written inline in the
        // selection.
        Cursor c = context.getContentResolver().query(
                dataUri,
                new String[]{
                        ContactsContract.Data._ID,
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.Data.CONTACT_ID},
                ContactsContract.Data.SYNC1 + "=?" + " AND " + ContactsContract.Data.MIMETYPE + " = '" +
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
                new String[]{account.name},
                null);
        if (c != null) {
            try {
                // Only the first matching row is updated, even when several photo rows match.
                if (c.moveToNext()) {
                    long photoRow = c.getLong(0);
                    long rawContactId = c.getLong(1);
                    int contactId = c.getInt(2);
                    Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
                            photoRow);
                    BatchOperation batchPhotoOperation = new BatchOperation(context, context
                            .getContentResolver());
                    ContactDataBuilder ccp = new ContactDataBuilder(rawContactId, batchPhotoOperation);
                    if (bitmap != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The bitmap is stored as JPEG at quality 100.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        // Arguments bind by position. id becomes the accountType value stored in
                        // SYNC2, and contactId is passed as photoId, so the registered contact
                        // URIs are built from it.
                        ccp.setPhotoAndRegister(photoUri, byteArray, account.name, id, contactId,
                                rawContactId);
                    } else {
                        // A null bitmap stores a null PHOTO value and skips the cache cleanup
                        // below.
                        ccp.setPhotoAndRegister(photoUri, null, account.name, id, contactId,
                                rawContactId);
                    }
                    batchPhotoOperation.flush();
                    if (bitmap != null) {
                        ContactSource contactSource = StringUtils.contactSource;
                        // The shared contactSource is cast to ContactRepository, and any other
                        // implementation throws ClassCastException here.
                        Contact groupChatContact = ((ContactRepository) contactSource).getContact((long) contactId);
                        AppImageLoader.getInstance().deleteImage(groupChatContact.photoUri);
                        AppImageLoader.getInstance().deleteImage(groupChatContact.getAvatarThumbnailUri());
                    }
                }
            } finally {
                // The cursor is closed even if the update or the cache cleanup throws.
                c.close();
            }
        }
    }

}
