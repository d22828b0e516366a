/*
 * Runs one contacts sync pass. It broadcasts a start status, then reads phone, email and
 * app-specific data rows together with each raw contact's aggregation mode, and removes stale app
 * rows. It then uploads the contact list, polls the server for the resulting deltas, and writes
 * added or updated phone rows back through BatchOperation. When sync is off or either contacts
 * permission is missing, it reports "ok" without doing any work. When uploading is disabled, it
 * instead sends an empty full list, tracked by an account user-data flag.
 */
package contacts.sync;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import common.http.HttpRequestSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.contacts.sync.ContactDataBuilder;
import app.contacts.upload.ContactDeltaHttpAction;
import app.contacts.upload.ContactOperationBuilder;
import app.contacts.upload.ContactUploadHttpAction;
import app.settings.callbacks.AppSettings;
import app.util.StrUtil;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.sync.provider.PhoneBookContact;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneIds;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneDelta;
import unique.packagename.http.HttpActionResponse;

/**
 * Sync adapter whose work happens in onPerformSync, which AbstractThreadedSyncAdapter calls on its
 * own sync thread.
 */
public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

    public ContactsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Broadcasts the status string as both the action's extra and its value. For "ok" it first
     * stores "true" in the account's finished-sync user data, so a receiver can already read that
     * flag. status must not be null, since equals is called on it.
     */
    public final void sendSyncStatus(Account account, String status) {
        AccountManager acMgr = AccountManager.get(getContext());
        if (status.equals("ok")) {
            acMgr.setUserData(account, "com.callmama.rcs.CONTACTS_FINISHED_SYNC", "true");
        }

        // The broadcast goes out for every status, including "start" and "fail", not only for the
        // final result.
        Intent startSyncStatus = new Intent("com.callmama.rcs.CONTACTS_SYNC");
        startSyncStatus.putExtra("com.callmama.rcs.CONTACTS_SYNC", status);
        getContext().sendBroadcast(startSyncStatus);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        ContentProviderOperation contactOperation;
        // "start" is sent before any check. Each return path below then sends either "ok" or
        // "fail".
        sendSyncStatus(account, "start");
        AppSettings appSettings = (AppSettings) VippieApplication.getAccount();
        boolean syncContacts = appSettings.isContactSyncEnabled();

        // Disabled sync, or a missing READ_CONTACTS or WRITE_CONTACTS permission, ends the run as
        // a success without touching syncResult.
        if (!syncContacts || androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED || androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            sendSyncStatus(account, "ok");
            return;
        }
        ContactOperationBuilder ops = new ContactOperationBuilder();
        Context context = this.getContext();
        // OK is the only status treated as success; every HTTP response below is compared against
        // it.
        HttpActionResponse.Status responseStatus = HttpActionResponse.Status.OK;
        AccountManager accountManager = AccountManager.get(context);
        boolean blnUploadContactsFinish = false;
        String uploadEnable = accountManager.getUserData(account, "contacts_sync_upload_contact_enable");
        // A missing or empty user-data value counts as disabled. Boolean.valueOf is true only for
        // "true", ignoring case.
        boolean isEnable = TextUtils.isEmpty(uploadEnable) ? false : Boolean.valueOf(uploadEnable);
        if (!isEnable) {
            // uploading is disabled: send an empty contact list once
            String uploadFlag = accountManager.getUserData(account, "is_uploaded_empty_contact_list");
            // A missing or empty flag does nothing, "true" is reset to empty, and any other value
            // triggers the empty upload. The enabled branch writes "false" after a successful
            // upload, so the next disabled run sends the empty list and stores "true", and the run
            // after that clears it.
            if (!TextUtils.isEmpty(uploadFlag)) {
                boolean isMarkUploadEmptyFinishBefore = false;
                isMarkUploadEmptyFinishBefore = Boolean.valueOf(uploadFlag);
                if (isMarkUploadEmptyFinishBefore) {

                    accountManager.setUserData(account, "is_uploaded_empty_contact_list", "");

                } else {
                    // upload empty list of contact
                    HttpActionResponse response = HttpRequestSender.execute(context, new ContactUploadHttpAction("full", new ArrayList<PhoneBookContact>()));
                    // Success marks the flag "true" below. A failed response counts an I/O
                    // exception, which turns the final broadcast into "fail".
                    if (responseStatus.equals(response.getStatus())) {
                        blnUploadContactsFinish = true;
                        ops.sleepQuietly(500l);
                    } else {
                        syncResult.stats.numIoExceptions++;
                    }
                }
            }

            if (blnUploadContactsFinish) {
                accountManager.setUserData(account, "is_uploaded_empty_contact_list", "true");
            }

        } else {
            boolean upload = false;

            List<PhoneBookContact> localContacts = new ArrayList<PhoneBookContact>();
            Map<Integer, PhoneBookContact> indexedLocal = new HashMap<Integer, PhoneBookContact>();

            // Data rows of the seven listed MIME types, sorted by contact id so that all rows of
            // one contact sit together. Columns by index are: 0 contact id, 1 raw contact id, 2
            // number, 3 type, 4 label, 5 display name, 6 account type, 7 mimetype, 8 row id.
            Cursor curContacts = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.RawContacts.Entity._ID
            }, ContactsContract.Data.MIMETYPE + " IN (?,?,?,?,?,?,?)"
                    , new String[]{
                    "vnd.android.cursor.item/phone_v2",
                    "vnd.android.cursor.item/email_v2",
                    "vnd.android.cursor.item/vnd.com.callmama.rcs.phone",
                    "vnd.android.cursor.item/vnd.com.callmama.rcs.phone.out",
                    "vnd.android.cursor.item/vnd.com.callmama.rcs.video",
                    "vnd.android.cursor.item/vnd.com.callmama.rcs.message.out",
                    "vnd.android.cursor.item/vnd.com.callmama.rcs.message"
            }, ContactsContract.Data.CONTACT_ID);

            // Raw contacts sorted by contact id, read only for their aggregation mode. The loop
            // below walks this cursor forward in step with curContacts, like merging two sorted
            // lists.
            Cursor curRawContacts = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{
                            ContactsContract.RawContacts.CONTACT_ID,
                            ContactsContract.RawContacts.AGGREGATION_MODE
                    }, null, null, ContactsContract.RawContacts.CONTACT_ID);


            // A fresh cursor sits before its first row, so it must be moved onto the first row
            // before isAfterLast and the getters below are used.
            if ((curContacts != null)) {
                curContacts.moveToFirst();
            }

            try {
                // Both cursors must exist and the raw contact cursor must have a row. Otherwise no
                // local contacts are collected, nothing is cleaned up, and the upload is skipped
                // because uploadContacts stays empty.
                if ((curRawContacts != null) && curRawContacts.moveToFirst() && (curContacts != null)) {
                    // currentId -1 means no data row has been read yet. upload says whether rows
                    // of currentId are kept, and it is recomputed only when currentId advances.
                    int currentId = -1;
                    boolean done = false;

                    PhoneBookContact lastAddedContact = null;
                    while (!curContacts.isAfterLast()) {
                        if (currentId == -1) {//first time
                            currentId = curContacts.getInt(0);//contact_id

                            // move the raw contacts up to the current contact, keeping the aggregation mode of the last one reached
                            while (curRawContacts.getInt(0) < currentId) {
                                if (!curRawContacts.moveToNext()) {
                                    done = true;
                                    break;
                                } else {
                                    upload = (curRawContacts.getInt(1) != ContactsContract.RawContacts.AGGREGATION_MODE_SUSPENDED);
                                }

                            }
                            // When the raw cursor stopped on a row at or past currentId, upload
                            // comes from that row's mode, and a suspended mode excludes the
                            // contact.
                            if (!done) {
                                if (curRawContacts.getInt(1) != ContactsContract.RawContacts.AGGREGATION_MODE_SUSPENDED) {
                                    upload = true;
                                } else {
                                    upload = false;
                                }
                            }
                        } else {
                            // Rows are sorted, so a larger id means a new contact. Example:
                            // currentId goes from 7 to 9 with the raw cursor at 7. It moves to 8
                            // (not suspended, upload true), then to 9 (suspended, upload false),
                            // and 9 is not below 9, so it stops with false. If the raw cursor is
                            // already at or past 9, nothing moves and upload stays false.
                            if (currentId < curContacts.getInt(0)) {//moving to new contact
                                currentId = curContacts.getInt(0);
                                upload = false;
                                while (true) {
                                    if ((curRawContacts.getInt(0) < currentId) && curRawContacts.moveToNext()) {
                                        if (curRawContacts.getInt(1) != ContactsContract.RawContacts.AGGREGATION_MODE_SUSPENDED) {
                                            upload = true;
                                            continue;
                                        } else {
                                            upload = false;
                                            continue;
                                        }
                                    }
                                    break;
                                }
                            }
                        }

                        // Rows whose account type is "vnd.sec.contact.sim" are skipped before any
                        // contact is created for them.
                        if (upload) {
                            String type = curContacts.getString(6);
                            if ("vnd.sec.contact.sim".equals(type)) {
                                curContacts.moveToNext();
                                continue;
                            }

                            String mimetype = curContacts.getString(7);
                            if (currentId != curContacts.getInt(0)) {
                                currentId = curContacts.getInt(0);
                                lastAddedContact = new PhoneBookContact(currentId, curContacts.getString(5));
                                localContacts.add(lastAddedContact);
                                indexedLocal.put(currentId, lastAddedContact);
                            } else {
                                // The first kept row of each contact id creates a
                                // PhoneBookContact, stored both in the list and in the index by
                                // id. Later rows with the same id reuse lastAddedContact.
                                if (lastAddedContact == null) {
                                    lastAddedContact = new PhoneBookContact(currentId, curContacts.getString(5));
                                    localContacts.add(lastAddedContact);
                                    indexedLocal.put(currentId, lastAddedContact);
                                } else if (lastAddedContact.contactId != currentId) {
                                    lastAddedContact = new PhoneBookContact(currentId, curContacts.getString(5));
                                    localContacts.add(lastAddedContact);
                                    indexedLocal.put(currentId, lastAddedContact);
                                }
                            }

                            String number = curContacts.getString(2);

                            int phoneType = curContacts.getInt(3);
                            String phoneLabel = curContacts.getString(4);
                            String accountType = curContacts.getString(6);

                            long phoneId = curContacts.getLong(8);
                            long androidRawContactId = curContacts.getInt(1);
                            // Every column of the row is handed to the current contact, together
                            // with the sync account.
                            lastAddedContact.applyCursorRow(account, number, phoneType, phoneLabel, mimetype, accountType, phoneId, androidRawContactId);

                        } else {
                            // Rows of an excluded contact still set currentId. Its later rows
                            // therefore take the equal-id path, where upload is not recomputed and
                            // stays false.
                            currentId = curContacts.getInt(0);
                        }


                        curContacts.moveToNext();
                    } //end while
                }
            } finally {
                // The finally block closes both cursors even when a row read throws partway
                // through the loop.
                if (curContacts != null) {
                    curContacts.close();
                }

                if (curRawContacts != null) {
                    curRawContacts.close();
                }
            }

            BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
            // Contacts that are not PBX contacts and have at least one phone with foreignId -1 are
            // collected here.
            List<PhoneBookContact> needRemovedContact = new ArrayList<PhoneBookContact>();
            // A non-PBX contact with any phone that has no source row (foreignId -1) is queued once; the break
            // prevents duplicates.
            for (PhoneBookContact localContact : localContacts) {
                if (!localContact.isPbxContact) {
                    for (Map.Entry<String, PhoneIds> entry : localContact.phones.entrySet()) {
                        if (entry.getValue().foreignId == -1) {
                            needRemovedContact.add(localContact);
                            break;
                        }
                    }
                }
            }
            for (PhoneBookContact remove : needRemovedContact) {
                String cleanUpContactMsg = "Cleanup no paired contact:" + remove;

                // clean up
                if (remove.phones.size() > 1) {
                    // A contact with several phones is removed whole only when no phone has both
                    // foreignId and ourId above -1. Example: phones A (foreign 4, our 2) and B
                    // (foreign -1); A blocks the full removal, so only B gets operations.
                    boolean allCleanUp = true;
                    // check whether any phone is both paired and stored
                    for (Map.Entry<String, PhoneIds> entry : remove.phones.entrySet()) {
                        PhoneIds phoneData = entry.getValue();
                        if (phoneData.foreignId > -1 && phoneData.ourId > -1) {
                            allCleanUp = false;
                        }
                    }

                    if (allCleanUp) {
                        // One raw contact operation for the whole contact, built from its
                        // rawContactId.
                        contactOperation = StrUtil.newRawContactOperation(ContactsContract.RawContacts.CONTENT_URI, remove.rawContactId);
                        batchOperation.operations.add(contactOperation);
                    } else {
                        // handle only the phones that are not paired

                        for (Map.Entry<String, PhoneIds> entry : remove.phones.entrySet()) {
                            PhoneIds phoneData = entry.getValue();
                            if (phoneData.foreignId == -1) {
                                ops.addContactOperations(batchOperation, phoneData);
                            }
                        }
                    }
                } else {
                    // A queued contact always has a phone with foreignId -1, so a single phone
                    // here is that phone, and the whole raw contact is handled.
                    contactOperation = StrUtil.newRawContactOperation(ContactsContract.RawContacts.CONTENT_URI, remove.rawContactId);
                    batchOperation.operations.add(contactOperation);
                }
                try {
                    // Flushed per contact. Operations from a rejected applyBatch are dropped; after a
                    // RemoteException they stay queued and are sent with the next contact's.
                    batchOperation.flush();
                } catch (UnsupportedOperationException ex) {
                    // An UnsupportedOperationException from the flush is only logged, and the loop
                    // goes on with the next contact.
                    Log.e("BuddyContactSyncProv", "", ex);
                }
            }

            // localContacts is not changed by the cleanup, so contacts that were just cleaned up
            // are still uploaded when they are not PBX contacts.
            ArrayList<PhoneBookContact> uploadContacts = new ArrayList<PhoneBookContact>();
            for (PhoneBookContact contact : localContacts) {
                if (!contact.isPbxContact) {
                    uploadContacts.add(contact);
                }
            }
            List<PhoneDelta> upDeltas = null;
            if (!uploadContacts.isEmpty()) {
                // A successful full upload returns a String body, which is passed to each delta
                // request below.
                HttpActionResponse response = HttpRequestSender.execute(context, new ContactUploadHttpAction("full", uploadContacts));
                if (responseStatus.equals(response.getStatus())) {

                    blnUploadContactsFinish = true;
                    ops.sleepQuietly(500l);
                    String uploadAction = (String) response.getBody();
                    long timeWaiting = 0;
                    // The delta request is tried at most 100 times. Code 454 pauses with
                    // sleepQuietly(5000) and retries; any other failure stops at once with
                    // upDeltas null. A success reads the delta list from the body.
                    for (int i = 0; i < 100; i++) {
                        response = HttpRequestSender.execute(context, new ContactDeltaHttpAction(uploadAction));
                        if (responseStatus.equals(response.getStatus())) {
                            upDeltas = (List<PhoneDelta>) response.getBody();
                            break;
                        }

                        // only code 454 is retried, after a pause
                        if (response.getCode() == 454) {
                            ops.sleepQuietly(5000l);
                            timeWaiting += 5000l;
                        } else {
                            break;
                        }
                    }

                    timeWaiting = timeWaiting / 1000;
                    if (upDeltas != null) {

                        // "has_new_contacts" is "true" when any delta is ADD and "false"
                        // otherwise, and it is written even for an empty delta list.
                        boolean hasAddPhoneDetla = false;
                        for (PhoneDelta delta : upDeltas) {
                            if (delta.type == PhoneDelta.Type.ADD) {
                                hasAddPhoneDetla = true;
                                break;
                            }
                        }

                        AccountManager am = AccountManager.get(context);
                        am.setUserData(account, "has_new_contacts", Boolean.toString(hasAddPhoneDetla));

                        for (PhoneDelta add : upDeltas) {
                            String addContactMsg = "add contact to buddies:" + add;
                        }

                        // A new BatchOperation starts the delta writes with an empty queue,
                        // separate from the cleanup batch.
                        batchOperation = new BatchOperation(context, context.getContentResolver());
                        for (PhoneDelta phoneDelta : upDeltas) {

                            // ordinal 0 adds the phone to the contact, ordinal 1 updates it
                            switch (phoneDelta.type.ordinal()) {
                                case 0:
                                    // The delta's contactId is looked up in the index built while
                                    // reading the cursors.
                                    PhoneBookContact contact = indexedLocal.get(phoneDelta.contactId);

                                    ContactDataBuilder contactBuilder = null;
                                    // A contact with a raw contact id gets the new rows on that
                                    // raw contact. Otherwise the builder is given the account, the
                                    // delta's login and number, and true.
                                    if (contact.rawContactId > -1) {
                                        contactBuilder = new ContactDataBuilder(contact.rawContactId, batchOperation);
                                    } else {
                                        contactBuilder = new ContactDataBuilder(account, phoneDelta.login, phoneDelta.number, true, batchOperation);

                                    }
                                    PhoneIds phoneData = contact.phones.get(phoneDelta.number);

                                    // Rows are written only when the delta's number is a key of
                                    // the contact's phones map; any other number produces no rows.
                                    if (phoneData != null) {
                                        contactBuilder.addDisplayName(contact.displayName);
                                        // Numbers are written with a leading "+", so a delta
                                        // number "4912345" is stored as "+4912345".
                                        contactBuilder.addPhoneNumber(phoneDelta.login, "+" + phoneDelta.number, phoneData.phoneType, phoneData.phoneLabel, false);

                                        contactBuilder.addFreeCallRows(phoneDelta.login, phoneData.phoneLabel, StrUtil.newBuilder("+").append(phoneDelta.number).toString(), 0, phoneData.phoneKey);
                                        contactBuilder.addOutgoingCallRows(phoneData.phoneLabel, StrUtil.newBuilder("+").append(phoneDelta.number).toString(), 0, phoneData.phoneKey);
                                        contactBuilder.setAggregation(phoneData.rawContactId);
                                    }

                                    break;
                                case 1:
                                    PhoneBookContact cont = indexedLocal.get(phoneDelta.contactId);
                                    // Updates apply only to contacts that have a raw contact id;
                                    // the others are skipped.
                                    if (cont.rawContactId > -1) {
                                        // Only phones with the app's own row (ourId > -1) count.
                                        // More than one gives operations for just this phone,
                                        // exactly one gives a raw contact operation, and none
                                        // writes nothing.
                                        int phoneCount = 0;
                                        for (Map.Entry<String, PhoneIds> entry : cont.phones.entrySet()) {
                                            if (entry.getValue().ourId > -1) {
                                                phoneCount++;
                                            }
                                        }

                                        if (phoneCount > 1) {
                                            PhoneIds newPhone = cont.phones.get(phoneDelta.number);
                                            if (newPhone != null) {
                                                ops.addContactOperations(batchOperation, newPhone);
                                            }

                                        } else if (phoneCount == 1) {
                                            ContentProviderOperation cop = StrUtil.newRawContactOperation(ContactsContract.RawContacts.CONTENT_URI, cont.rawContactId);
                                            batchOperation.operations.add(cop);

                                        } else {
                                            String noUpdateContactPhoneMsg = "Cannot found matched phone to:" + phoneDelta + " on contact:" + cont;
                                        }
                                    }
                                    break;
                            }

                            // Flushing as soon as the queue holds more than 100 operations keeps
                            // each applyBatch bounded. The flush after the loop sends whatever
                            // remains.
                            if (batchOperation.getOperationCount() > 100) {
                                batchOperation.flush();
                            }
                        }

                        batchOperation.flush();

                    } else {
                        // The deltas never arrived, so an I/O exception is counted and the run
                        // ends with "fail".
                        syncResult.stats.numIoExceptions++;
                    }
                } else {
                    // The full upload itself failed, which is counted the same way as a missing
                    // delta result.
                    syncResult.stats.numIoExceptions++;
                }
            }

            // After a successful full upload the empty-list flag becomes "false", so a later run
            // with uploading disabled sends the empty list once.
            if (blnUploadContactsFinish) {
                // mark uploaded empty list of contact
                accountManager.setUserData(account, "is_uploaded_empty_contact_list", "false");
            }
        }

        // A counted I/O exception is a soft error in SyncResult, so any failure above leads to the
        // "fail" broadcast.
        if (syncResult.hasSoftError() || syncResult.hasHardError()) {
            sendSyncStatus(account, "fail");
        } else {
            sendSyncStatus(account, "ok");
        }
    }
}
