/*
 * Queues contact-provider writes for one raw contact into a shared BatchOperation without applying
 * them. The constructor picks one of two modes: bind to an existing raw contact id, or insert a
 * new raw contact first and point every later data row at that insert through a back reference.
 * Each add or set method clears the shared values, fills in one row's columns and hands it to
 * insertData or applyUpdate, then returns the builder for chaining. Every URI passes through
 * asSyncAdapter, and the owner of the batch decides when the queued operations run.
 */
package app.contacts.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import contacts.sync.BatchOperation;

public class ContactDataBuilder {

    /**
     * Projection of the contact id plus the DATA3 to DATA7 columns, the same slots the call rows
     * below fill.
     */
    public static final String[] dataColumns = new String[]{
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DATA3,
            ContactsContract.CommonDataKinds.Phone.DATA4,
            ContactsContract.CommonDataKinds.Phone.DATA5,
            ContactsContract.CommonDataKinds.Phone.DATA6,
            ContactsContract.CommonDataKinds.Phone.DATA7};

    /**
     * Receives every queued operation. It also supplies the context for localized badge text and
     * the photoUrls list filled by setPhotoAndRegister.
     */
    public BatchOperation batch;
    /** An optional back reference to use for this insert. */
    public int backReferenceIndex;
    /** True to use a back reference. */
    public boolean useBackReference;
    /** Raw contact the rows are attached to when no back reference is used. */
    public long rawContactId;
    /**
     * Scratch row shared by all methods. Add and set methods clear it first, but applyUpdate sends
     * whatever it holds at that moment.
     */
    public ContentValues values = new ContentValues();
    /**
     * Used as the IM row's label and custom protocol name. The same text appears as a literal in
     * addPhoneNumber and setPhoneLabel, so changing this field does not change those.
     */
    public final String accountLabel = "Ring Nest";

    /**
     * Appends the is caller is sync adapter query parameter and returns a new Uri.
     */
    public static Uri asSyncAdapter(Uri uri) {
        // With this flag the provider treats the write as coming from a sync adapter and does not
        // mark the changed rows dirty.
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /**
     * Returns an unbuilt delete builder. Nothing is added to the batch, so the caller must build
     * and queue it.
     */
    public static ContentProviderOperation.Builder newDeleteBuilder(Uri uri) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(asSyncAdapter(uri));
        return builder;
    }

    /**
     * Binds to an existing raw contact. No operation is queued, and every later row carries this
     * id directly.
     */
    public ContactDataBuilder(long rawContactId, BatchOperation batchOperation) {
        this.batch = batchOperation;
        useBackReference = false;
        this.rawContactId = rawContactId;
    }

    /**
     * Queues the raw contact insert that all later rows of this builder refer to.
     */
    public ContactDataBuilder(Account account, String accountName, String accountType,
                                     boolean isSync, BatchOperation batch) {
        this.batch = batch;
        // The count is taken before the insert is added, so it is the insert's own position. With
        // three operations already queued it is 3, and each later row reads RAW_CONTACT_ID from
        // result 3 when the batch is applied.
        backReferenceIndex = batch.getOperationCount();
        useBackReference = true;

        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);

        // Outside a sync, automatic aggregation is turned off so the provider does not join this
        // raw contact to others by itself.
        if (!isSync) {
            values.put(ContactsContract.RawContacts.AGGREGATION_MODE,
                    ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
        }

        // accountName fills both sync1 and SOURCE_ID, and accountType fills sync2. A null argument
        // leaves its columns out.
        if (accountName != null) {
            values.put("sync1", accountName);
            values.put(ContactsContract.RawContacts.SOURCE_ID, accountName);
        }

        if (accountType != null) {
            values.put("sync2", accountType);
        }
        // values still holds these raw contact columns after the constructor, until the next
        // clear.
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI))
                        .withValues(values);
        this.batch.operations.add(builder.build());
    }

    /**
     * Queues an update on the aggregation exceptions table that keeps the given raw contact and
     * this builder's raw contact in one aggregate.
     */
    public ContactDataBuilder setAggregation(long rawContact) {
        values.clear();

        values.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.AggregationExceptions.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.AggregationExceptions.TYPE,
                ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
        Uri uri = ContactsContract.AggregationExceptions.CONTENT_URI;
        values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawContact);
        // Bound to an id, the second raw contact is written directly. In back-reference mode it is
        // filled from the raw contact insert's result at apply time.
        if (!useBackReference) {
            values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawContactId);
        }
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(asSyncAdapter(uri));
        builder.withValues(values);
        if (useBackReference) {
            builder.withValueBackReference(
                    ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, backReferenceIndex);
        }
        batch.operations.add(builder.build());
        return this;
    }

    /**
     * Queues four data rows: custom call, video and message rows, then an IM row. The three custom
     * rows share one layout and differ only in MIME type and in the localized badge text in DATA2,
     * which is built from serviceLabel. The Phone constants here just name the generic data1 to
     * data7 slots. NUMBER and DATA4 hold extendedNumber, DATA3 holds serviceNumber, DATA5 the
     * label, DATA6 isSuperPrimary and DATA7 contactHash.
     */
    public ContactDataBuilder addFreeCallRows(String serviceNumber, String serviceLabel, String extendedNumber, int isSuperPrimary, String contactHash) {
        values.clear();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.callmama.rcs.phone");
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, extendedNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA2, batch.context.getString(R.string.contact_badge_free_call, serviceLabel));
        values.put(ContactsContract.CommonDataKinds.Phone.DATA3, serviceNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA4, extendedNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA5, serviceLabel);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA6, isSuperPrimary);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA7, contactHash);
        // All four rows carry serviceNumber in SYNC1 and extendedNumber in SYNC2.
        values.put(ContactsContract.Data.SYNC1, serviceNumber);
        values.put(ContactsContract.Data.SYNC2, extendedNumber);
        insertData();
        values.clear();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.callmama.rcs.video");
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, extendedNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA2, batch.context.getString(R.string.contact_badge_free_video, serviceLabel));
        values.put(ContactsContract.CommonDataKinds.Phone.DATA3, serviceNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA4, extendedNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA5, serviceLabel);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA6, isSuperPrimary);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA7, contactHash);
        values.put(ContactsContract.Data.SYNC1, serviceNumber);
        values.put(ContactsContract.Data.SYNC2, extendedNumber);
        insertData();
        values.clear();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.callmama.rcs.message");
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, extendedNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA2, batch.context.getString(R.string.contact_badge_free_message, serviceLabel));
        values.put(ContactsContract.CommonDataKinds.Phone.DATA3, serviceNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA4, extendedNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA5, serviceLabel);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA6, isSuperPrimary);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA7, contactHash);
        values.put(ContactsContract.Data.SYNC1, serviceNumber);
        values.put(ContactsContract.Data.SYNC2, extendedNumber);
        insertData();
        values.clear();
        // The IM row uses the custom protocol, with accountLabel as both its label and protocol
        // name and serviceNumber as its address.
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM);
        values.put(ContactsContract.CommonDataKinds.Im.LABEL, accountLabel);
        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
        values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, accountLabel);
        values.put(ContactsContract.CommonDataKinds.Im.DATA, serviceNumber);
        values.put(ContactsContract.Data.SYNC1, serviceNumber);
        values.put(ContactsContract.Data.SYNC2, extendedNumber);
        insertData();
        return this;
    }

    /**
     * Queues an outgoing call row and an outgoing message row in the same layout as the free rows.
     * Here serviceNumber fills NUMBER, DATA3, DATA4, SYNC1 and SYNC2. Unlike addFreeCallRows, the
     * label parameter comes before the number.
     */
    public ContactDataBuilder addOutgoingCallRows(String serviceLabel, String serviceNumber, int isSuperPrimary, String contactHash) {
        values.clear();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.callmama.rcs.phone.out");
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, serviceNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA2, batch.context.getString(R.string.contact_badge_call_out, serviceLabel));
        values.put(ContactsContract.CommonDataKinds.Phone.DATA3, serviceNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA4, serviceNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA5, serviceLabel);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA6, isSuperPrimary);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA7, contactHash);
        values.put(ContactsContract.Data.SYNC1, serviceNumber);
        values.put(ContactsContract.Data.SYNC2, serviceNumber);
        insertData();
        values.clear();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.callmama.rcs.message.out");
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, serviceNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA2, batch.context.getString(R.string.contact_badge_message_out, serviceLabel));
        values.put(ContactsContract.CommonDataKinds.Phone.DATA3, serviceNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA4, serviceNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA5, serviceLabel);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA6, isSuperPrimary);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA7, contactHash);
        values.put(ContactsContract.Data.SYNC1, serviceNumber);
        values.put(ContactsContract.Data.SYNC2, serviceNumber);
        insertData();
        return this;
    }

    /**
     * Queues a standard phone row. DATA3 is the column the Phone kind uses for its label. Unless
     * android4Compatibility is set, it gets the fixed prefix alone for an empty label, or the
     * prefix, a colon and the label otherwise, so "Work" gives prefix + ":Work". With
     * android4Compatibility set, neither DATA3 nor SYNC1 is written.
     */
    public ContactDataBuilder addPhoneNumber(String serviceCode,
                                             String number, int type, String label, boolean android4Compatibility) {
        values.clear();
        values.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                type);
        if (!android4Compatibility) {
            if (TextUtils.isEmpty(label)) {
                values.put(ContactsContract.CommonDataKinds.Phone.DATA3, "Ring Nest");
                // SYNC1 keeps the raw label in both branches, so an empty or null label is stored
                // exactly as given.
                values.put(ContactsContract.Data.SYNC1, label);
            } else {
                values.put(ContactsContract.CommonDataKinds.Phone.DATA3, "Ring Nest" + ":" + label);
                values.put(ContactsContract.Data.SYNC1, label);
            }
        }
        // SYNC2 and SYNC3 hold the service code and the number in both modes.
        values.put(ContactsContract.Data.SYNC2, serviceCode);
        values.put(ContactsContract.Data.SYNC3, number);
        insertData();
        return this;
    }

    /**
     * Queues a new photo row flagged primary and super primary, making it the preferred photo.
     * syncName goes to SYNC1 and syncId to SYNC2.
     */
    public ContactDataBuilder addPhoto(byte[] image, String syncName, long syncId) {
        values.clear();
        values.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, image);
        values.put(ContactsContract.Data.IS_PRIMARY, 1);
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
        values.put(ContactsContract.Data.SYNC1, syncName);
        values.put(ContactsContract.Data.SYNC2, syncId);
        insertData();
        return this;
    }

    /**
     * Turns the current values into an insert on the data table. Bound to an id, it writes
     * RAW_CONTACT_ID into values, where it stays until the next clear. In back-reference mode the
     * provider fills RAW_CONTACT_ID from the raw contact insert's result. It neither clears nor
     * checks values, so callers must fill them first.
     */
    public final void insertData() {
        if (!useBackReference) {
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        }
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(asSyncAdapter(ContactsContract.Data.CONTENT_URI));
        builder.withValues(values);
        if (useBackReference) {
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReferenceIndex);
        }
        batch.operations.add(builder.build());
    }

    /**
     * An empty or null name queues nothing, and the builder is still returned.
     */
    public ContactDataBuilder addDisplayName(String displayName) {
        values.clear();
        if (!TextUtils.isEmpty(displayName)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            insertData();
        }
        return this;
    }

    /**
     * Queues an update of the row at uri with the current values. Unlike insertData it adds no raw
     * contact id or back reference, so uri must point at an existing row.
     */
    public final void applyUpdate(Uri uri) {
        batch.operations.add(ContentProviderOperation.newUpdate(asSyncAdapter(uri))
                .withValues(values).build());
    }

    /**
     * Rewrites the label column DATA3 of an existing phone row, adding a suffix after the label.
     * The suffix is ":C" for blocked with description, ":B" for blocked alone, ":A" for
     * description alone, and none otherwise. So "Home" on a blocked contact without description
     * becomes the prefix, ":Home:B".
     */
    public ContactDataBuilder setPhoneLabel(Phone phone, boolean hasDescription, Contact contact) {
        values.clear();
        if (contact.getSettings().blocked) {
            if (hasDescription) {
                values.put(ContactsContract.CommonDataKinds.Phone.DATA3, new StringBuilder("Ring Nest:").append(phone.label).append(":C").toString());
            } else {
                values.put(ContactsContract.CommonDataKinds.Phone.DATA3, new StringBuilder("Ring Nest:").append(phone.label).append(":B").toString());
            }
        } else {
            if (hasDescription) {
                values.put(ContactsContract.CommonDataKinds.Phone.DATA3, new StringBuilder("Ring Nest:").append(phone.label).append(":A").toString());
            } else {
                values.put(ContactsContract.CommonDataKinds.Phone.DATA3, new StringBuilder("Ring Nest:").append(phone.label).toString());
            }
        }
        // Zero counts as a valid data id. A negative id only logs, queues nothing and still
        // returns the builder.
        if (phone.dataId >= 0) {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                    .buildUpon()
                    .appendPath(String.valueOf(phone.dataId))
                    .build();
            applyUpdate(uri);
        } else {
            Log.e("ContactOperations", "Cannot found uri to update block phone for number:" + phone);
        }
        return this;
    }

    /**
     * Updates the existing photo row in place and records changed URIs in batch.photoUrls. A
     * photoId above -1 is appended to Contacts.CONTENT_URI: 42 adds ".../contacts/42" and
     * ".../contacts/42/photo", plus the raw contact URI for rawContactId.
     */
    public ContactDataBuilder setPhotoAndRegister(
            Uri photoUri, byte[] image, String account, long accountType, long photoId, long rawContactId) {
        // The rawContactId parameter shadows the field, so the raw contact URI below comes from
        // the argument. accountType is stored in SYNC2.
        values.clear();
        values.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, image);
        values.put(ContactsContract.Data.IS_PRIMARY, 1);
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
        values.put(ContactsContract.Data.SYNC1, account);
        values.put(ContactsContract.Data.SYNC2, accountType);
        // The photo row is updated in place, with no insert and no raw contact reference queued.
        applyUpdate(photoUri);
        String url = photoUri.toString();
        if (!TextUtils.isEmpty(url)) {
            batch.photoUrls.add(url);
        }
        // Zero passes this test, and only negative ids skip registering the contact and raw
        // contact URIs.
        if (photoId > -1) {
            url = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoId).toString();
            String rawContactUrl = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId).toString();
            batch.photoUrls.add(url);
            batch.photoUrls.add(url + "/photo");
            batch.photoUrls.add(rawContactUrl);
        }
        return this;
    }
}
