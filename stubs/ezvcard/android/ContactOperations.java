/*
 * Stand-in for ezvcard.android.ContactOperations of the ezvcard-android library (not served by the registries
 * used here): writes a vCard as a new contact of an account of the phone's contacts, with its name,
 * phone numbers, e-mail addresses and photo.
 */
package ezvcard.android;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;

import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

public class ContactOperations {

    private final Context context;
    private final String accountName;
    private final String accountType;

    public ContactOperations(Context context, String accountName, String accountType) {
        this.context = context;
        this.accountName = accountName;
        this.accountType = accountType;
    }

    public void insertContact(VCard vcard) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .build());
        FormattedName name = vcard.getFormattedName();
        if (name != null && name.getValue() != null) {
            ops.add(data(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name.getValue()).build());
        }
        for (Telephone phone : vcard.getTelephoneNumbers()) {
            if (phone.getText() != null) {
                ops.add(data(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getText())
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build());
            }
        }
        for (Email email : vcard.getEmails()) {
            if (email.getValue() != null) {
                ops.add(data(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email.getValue()).build());
            }
        }
        for (Photo photo : vcard.getPhotos()) {
            if (photo.getData() != null) {
                ops.add(data(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo.getData()).build());
                break;
            }
        }
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static ContentProviderOperation.Builder data(String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }
}
