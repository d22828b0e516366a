/*
 * Builds content-provider delete operations for the data rows of one phone-book entry and offers a
 * sleep helper that absorbs interruption. Nothing here runs the operations; they are only appended
 * to the batch's operations list.
 */
package app.contacts.upload;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.provider.ContactsContract;
import android.util.Log;

import contacts.sync.BatchOperation;

import unique.packagename.contacts.sync.provider.PhoneBookContact;

public class ContactOperationBuilder {

    /**
	 * Queues an operation for the main data row and for every typed data row that exists.
	 */
	public final void addContactOperations(BatchOperation batchOperation, PhoneBookContact.PhoneIds ids) {
        ContentProviderOperation cpo;

        // Each id is a row id in ContactsContract.Data, so each operation deletes that single data
        // row. The main row is always queued, so ids.ourId must name a real row. The typed rows
        // use -1L to mean absent and are skipped.
        cpo = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, ids.ourId)).build();
		batchOperation.operations.add(cpo);

        // Deletes are queued in the order main row, audio, audio-out, video, message, message-out,
        // and any subset of the five typed rows may be present.
        if (ids.ourMimeTypedAudioId != -1L) {
            cpo = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, ids.ourMimeTypedAudioId)).build();
            batchOperation.operations.add(cpo);
        }
        if (ids.ourMimeTypedAudioOutId != -1L) {
            cpo = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, ids.ourMimeTypedAudioOutId)).build();
            batchOperation.operations.add(cpo);
        }
        if (ids.ourMimeTypedVideoId != -1L) {
            cpo = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, ids.ourMimeTypedVideoId)).build();
            batchOperation.operations.add(cpo);
        }
        if (ids.ourMimeTypedMessageId != -1L) {
            cpo = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, ids.ourMimeTypedMessageId)).build();
            batchOperation.operations.add(cpo);
        }
        if (ids.ourMimeTypedMessageOutId != -1L) {
            cpo = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, ids.ourMimeTypedMessageOutId)).build();
            batchOperation.operations.add(cpo);
        }

	}

    /**
     * Blocks the calling thread for mills milliseconds. An interrupt ends the sleep early and is
     * only logged, so the caller returns normally with no exception either way.
     */
    public final void sleepQuietly(long mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            Log.e("BuddyContactSyncProv", "sleep interrupted", e);
        }
    }
}
