/*
 * Parses a text command that carries a type and a JSON payload, and applies it to the device
 * contacts. "contacts add" and "contacts del" turn the payload into phone deltas, while
 * "blocked"/"unblocked" entries rewrite a phone's label. execute is the entry point.
 * applyPhoneDeltas queues the changes for all deltas in one BatchOperation and flushes it at the
 * end, whereas updateBlockLabel applies its single update directly through the ContentResolver.
 * Contacts are looked up through the repository held in StringUtils.contactSource.
 */
package app.command;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

import app.contact.info.ContactRepository;
import app.account.AccountAuthenticator;
import contacts.sync.BatchOperation;
import app.contacts.sync.ContactDataBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.contacts.sync.provider.PhoneBookContact;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneDelta;
import unique.packagename.util.imageloader.AppImageLoader;

public class SiplinkCommandHandler implements CommandHandler {
    @Override
    public boolean accepts(String text) {
        // Only the prefixed form passes here, although execute also parses an unprefixed
        // "type:payload" form.
        return text.startsWith("SIPLINK_COMMAND");
    }

    @Override
    public void execute(Context context, String sender, String command) {
        Account account = AccountAuthenticator.getAccount(context);
        // A missing account, or an empty value under this fixed user-data key, turns the command
        // into a silent no-op.
        if (account != null && !TextUtils.isEmpty(AccountManager.get(context).getUserData(account, "com.callmama.rcs.CONTACTS_FINISHED_SYNC"))) {
            String type = null;
            String param = null;
            List<PhoneDelta> deltas;
            if (command.startsWith("SIPLINK_COMMAND")) {
                // In the prefixed form the type sits between the first two colons, and everything
                // after the second colon is the payload, so colons inside the JSON are kept.
                // Example: "SIPLINK_COMMAND:Contacts Add:{...}" has colons at 15 and 28, giving
                // type "contacts add" and payload "{...}".
                int firstSeparator = command.indexOf(":");
                int secondSeparator = command.indexOf(":", firstSeparator + 1);
                // With fewer than two colons, type and param stay null and the emptiness check
                // below drops the command.
                if (firstSeparator > 0 && secondSeparator > 0) {
                    type = command.substring(firstSeparator + 1, secondSeparator).trim().toLowerCase();
                    param = command.substring(secondSeparator + 1);
                }
            } else {
                // In the unprefixed form the type is the text before the first colon; a colon at
                // index 0 is rejected because separator must be positive.
                int separator = command.indexOf(":");
                if (separator > 0) {
                    type = command.substring(0, separator).trim().toLowerCase();
                    param = command.substring(separator + 1);
                }
            }
            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(param)) {
                // Matching is on the trimmed, lower-cased type; unknown types fall through and do
                // nothing.
                switch (type) {
                    case "contacts add":
                        try {
                            JSONObject jsonAddContacts = new JSONObject(param);
                            deltas = PhoneBookContact.parsePhoneDeltas(PhoneDelta.Type.ADD, new JSONObject(param));
                            // Phone deltas are applied only when the payload has a "phones" key,
                            // even if parsing produced entries.
                            if (!deltas.isEmpty() && jsonAddContacts.has("phones")) {
                                applyPhoneDeltas(context, account, deltas);
                            }
                            // Block changes run after the phone deltas. A JSONException anywhere
                            // in this try block, such as one from getString, skips the remaining
                            // steps and is only logged.
                            if (jsonAddContacts.has("blocked")) {
                                updateBlocked(context, jsonAddContacts.getString("blocked"), true);
                            }
                            if (jsonAddContacts.has("unblocked")) {
                                updateBlocked(context, jsonAddContacts.getString("unblocked"), false);
                            }
                        } catch (JSONException e) {
                            Log.e("SiplinkCommand", "", e);
                        }
                        break;
                    case "contacts del":
                        try {
                            // Deletions need no "phones" key; an empty delta list does nothing.
                            deltas = PhoneBookContact.parsePhoneDeltas(PhoneDelta.Type.DEL, new JSONObject(param));
                            if (!deltas.isEmpty()) {
                                applyPhoneDeltas(context, account, deltas);
                            }
                        } catch (JSONException e) {
                            Log.e("SiplinkCommand", "", e);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void updateBlocked(Context context, String number, boolean blocked) {
        // Compares the blocked flag of the contact's getPhone result with the requested state and
        // writes only on a change, so repeating the same state touches nothing.
        Contact contact = ((ContactRepository) StringUtils.contactSource).findContact(number, "", true);
        if (contact != null) {
            Phone primaryPhone = contact.getPhone();
            if (primaryPhone != null) {
                if (primaryPhone.blocked && !blocked) {
                    updateBlockLabel(context, contact, false);
                }
                if (!primaryPhone.blocked && blocked) {
                    updateBlockLabel(context, contact, true);
                }
            }
        }
    }

    public final void updateBlockLabel(Context context, Contact contact, boolean blocked) {
        ContentResolver contentResolver = context.getContentResolver();
        List<ContentProviderOperation> ops = new ArrayList();
        List<String> cachedBitmapToInvalidate = new ArrayList();
        ContentValues values = new ContentValues();
        Phone phone = contact.getPhone();
        values.clear();
        // data3 gets a fixed prefix, the phone label and a suffix chosen by favourite and blocked
        // state: favourite and blocked gives ":C", favourite only gives ":A", blocked only gives
        // ":B", and neither adds no suffix. Example: label "Mobile", favourite and blocked becomes
        // prefix + ":Mobile:C".
        if (contact.getPhone().isFavorite) {
            if (blocked) {
                values.put("data3", "Ring Harbor:" + phone.label + ":C");
            } else {
                values.put("data3", "Ring Harbor:" + phone.label + ":A");
            }
        } else if (blocked) {
            values.put("data3", "Ring Harbor:" + phone.label + ":B");
        } else {
            values.put("data3", "Ring Harbor:" + phone.label);
        }
        // The update targets the phone's own data row by appending dataId to the phone content
        // URI. A negative dataId means no row is known, so only a log line is written and the
        // batch stays empty.
        if (phone.dataId >= 0) {
            ops.add(ContentProviderOperation.newUpdate(ContactDataBuilder.asSyncAdapter(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendPath(String.valueOf(phone.dataId)).build())).withValues(values).build());
        } else {
            Log.e("ContactOperations", "Cannot found uri to update block phone for number:" + phone);
        }
        // Applied immediately rather than through BatchOperation; failures are logged and not
        // rethrown, so callers cannot tell whether the label changed.
        if (ops.size() != 0) {
            try {
                contentResolver.applyBatch("com.android.contacts", (ArrayList) ops);
                ops.clear();
                if (!cachedBitmapToInvalidate.isEmpty()) {
                    for (String uri : cachedBitmapToInvalidate) {
                        AppImageLoader.getInstance().deleteImage(uri);
                    }
                    cachedBitmapToInvalidate.clear();
                }
            } catch (OperationApplicationException e) {
                Log.e("BatchOperation", " storing contact data failed", e);
            } catch (RemoteException e) {
                Log.e("BatchOperation", " storing contact data failed", e);
            }
        }
    }

    public final void applyPhoneDeltas(Context context, Account account, List<PhoneDelta> deltas) {
        // One batch collects the operations for every delta and is handed to flush once after the
        // loop.
        BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
        for (PhoneDelta phoneDelta : deltas) {
            // Number lookup comes first, with the delta's contactId as the fallback; a delta
            // matching neither is skipped.
            Contact contact = ((ContactRepository) StringUtils.contactSource).findByNumber(phoneDelta.number, true);
            if (contact == null) {
                contact = ((ContactRepository) StringUtils.contactSource).findById(phoneDelta.contactId);
            }
            if (contact != null) {
                ContactDataBuilder builder;
                switch (phoneDelta.type) {
                    case ADD:
                        boolean found = false;
                        for (Phone phone : contact.phones) {
                            // A phone matches when the numbers are equal, when the delta contains
                            // the phone number without spaces, or when the space-free phone number
                            // contains the delta. It also matches when the phone starts with a
                            // single 0 and the delta contains it minus that 0. Example: phone
                            // "0612345678" and delta "33612345678" match through the last rule via
                            // "612345678".
                            boolean startsWithZero = (phone.number.startsWith("0") && !phone.number.startsWith("00")) ? phoneDelta.number.contains(phone.number.replaceFirst("0", "")) : false;
                            if (phone.number.equals(phoneDelta.number) || phoneDelta.number.contains(phone.number.replaceAll(" ", "")) || startsWithZero || phone.number.replaceAll(" ", "").contains(phoneDelta.number)) {
                                // Matching phones without isPbx set are passed over; only a
                                // matching phone with isPbx causes rows to be written.
                                if (!phone.isPbx) {
                                    continue;
                                } else if (contact.rawContactId > 0) {
                                    new StringBuilder("add buddy phone to contact (buddy exist):").append(contact).append(" number:").append(phoneDelta);
                                    builder = new ContactDataBuilder(contact.rawContactId, batchOperation);
                                } else {
                                    new StringBuilder("add buddy phone to contact (new buddy):").append(contact).append(" number:").append(phoneDelta);
                                    builder = new ContactDataBuilder(account, phoneDelta.login, phoneDelta.number, true, batchOperation);
                                }
                                builder.addDisplayName(contact.displayName);
                                // The delta number is stored with a leading "+", so "33612345678"
                                // is written as "+33612345678"; label, label type and label id
                                // come from the matched phone.
                                builder.addPhoneNumber("+" + phoneDelta.number, phone.label, phone.labelType, phoneDelta.login, false);
                                builder.addFreeCallRows(phoneDelta.login, phone.label, "+" + phoneDelta.number, phone.labelType, phone.labelId);
                                builder.addOutgoingCallRows(phone.label, "+" + phoneDelta.number, phone.labelType, phone.labelId);
                                // setAggregation is called once per group id of the contact.
                                for (Long groupId : contact.groupIds) {
                                    builder.setAggregation(groupId);
                                }
                                found = true;
                            }
                            // Stops after the first matching phone with isPbx, so one delta adds
                            // one set of rows.
                            if (found) {
                                break;
                            }
                        }
                        break;
                    case DEL:
                        // Counts the phones without isPbx across the whole contact, whichever
                        // phone matches below; this count decides how much is deleted.
                        int nonBuddyNumbersCount = 0;
                        for (Phone phone : contact.phones) {
                            if (!phone.isPbx) {
                                nonBuddyNumbersCount++;
                            }
                        }
                        for (Phone phone : contact.phones) {
                            boolean startsWithZero = (phone.number.startsWith("0") && !phone.number.startsWith("00")) ? phoneDelta.number.contains(phone.number.replaceFirst("0", "")) : false;
                            if (phone.number.equals(phoneDelta.number) || phoneDelta.number.contains(phone.number.replaceAll(" ", "")) || startsWithZero || phone.number.replaceAll(" ", "").contains(phoneDelta.number)) {
                                // With more than one such phone, only this login's rows are
                                // removed and the rest of the contact stays. The query is limited
                                // to the account through URI parameters, to rows whose data_sync1
                                // equals the delta login and whose contact_id equals the contact,
                                // and to the listed MIME types. Example: two phones without isPbx
                                // give a count of 2, so rows are deleted one by one.
                                if (nonBuddyNumbersCount > 1) {
                                    new StringBuilder("del buddy phone for contact:").append(contact).append(" number:").append(phoneDelta);
                                    Uri phoneUri = ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter("account_name", account.name).appendQueryParameter("account_type", account.type).build();
                                    Cursor cursor = context.getContentResolver().query(phoneUri, new String[]{"_id"},
                                            "data_sync1=? AND contact_id=? AND mimetype IN ('vnd.android.cursor.item/phone_v2','vnd.android.cursor.item/vnd.com.callmama.rcs.phone','vnd.android.cursor.item/vnd.com.callmama.rcs.phone.out','vnd.android.cursor.item/vnd.com.callmama.rcs.video','vnd.android.cursor.item/vnd.com.callmama.rcs.message.out','vnd.android.cursor.item/vnd.com.callmama.rcs.message')",
                                            new String[]{phoneDelta.login, Long.toString(contact.id)}, null);
                                    if (cursor != null) {
                                        while (cursor.moveToNext()) {
                                            batchOperation.operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, cursor.getInt(0))).build());
                                        }
                                        cursor.close();
                                    }
                                } else if (nonBuddyNumbersCount == 1) {
                                    new StringBuilder("del buddy contact with phones:").append(contact).append(" number:").append(phoneDelta);
                                    batchOperation.operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contact.rawContactId)).build());
                                } else {
                                    new StringBuilder("Cannot found matched phone to:").append(phoneDelta).append(" on contact:").append(contact);
                                }
                                // Only the first matching phone is processed for a delta.
                                break;
                            }
                        }
                        break;
                    default:
                        // Delta types other than ADD and DEL skip to the next delta.
                        continue;
                }
            } else {
                new StringBuilder("Cannot found matched contact to:").append(phoneDelta);
            }
        }
        // Operations queued from every delta are handed to flush here, once, after the loop.
        batchOperation.flush();
    }
}
