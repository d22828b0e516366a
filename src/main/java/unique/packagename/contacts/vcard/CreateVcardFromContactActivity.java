/*
 * Hosts ShareContactFragment for a contact chosen by id and lookup key, receives the vCard text it
 * produces, writes it to a .vcf file and sends that file as a chat event. createIntent puts in the
 * extras that the other methods read back: getFragment hands the id and key to the fragment, and
 * onVcardCreated reads the contact, recipient and send type. Every path out of shareVcard ends the
 * activity. It returns RESULT_CANCELED when the file cannot be written or no event can be built,
 * and RESULT_OK after the event is sent.
 */
package unique.packagename.contacts.vcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import androidx.fragment.app.Fragment;

import app.core.BaseFragmentActivity;
import app.contacts.vcard.ShareContactFragment;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import lib.voip.log.AppLog;
import unique.packagename.util.StorageUtils;

import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;

public class CreateVcardFromContactActivity extends BaseFragmentActivity implements ShareContactFragment.ShareCallback {

    public EventData replayEventData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation and later passed to setReplyTo; it stays null when the intent has
        // no such extra.
        replayEventData = getIntent().getParcelableExtra("replay_event_data");
    }

    public static Intent createIntent(Context context, long contactId, String lookupKey, SipUri sendTo, int sendToType, EventData replayEventData, Contact contact) {
        Intent intent = new Intent(context, CreateVcardFromContactActivity.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("contact_lookup_key", lookupKey);
        intent.putExtra("send_to", sendTo);
        intent.putExtra("send_to_type", sendToType);
        intent.putExtra("replay_event_data", replayEventData);
        intent.putExtra("contact", contact);
        return intent;
    }

    /**
     * Keeps the vCard text as a .vcf file, which the chat event sends.
     */
    @Override
    public void shareVcard(String vCard) {
        // The file goes in the vcards/ storage directory and is named by the current time in
        // milliseconds.
        File file = new File(StorageUtils.getStorageDir("vcards/"), System.currentTimeMillis() + ".vcf");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Encoding is given explicitly, so the file bytes do not depend on the platform
                // default charset.
                out.write(vCard.getBytes("UTF-8"));
            } finally {
                // Closing in finally releases the stream even when write throws; that exception
                // still reaches the catch below.
                out.close();
            }
        } catch (IOException e) {
            // On a write failure nothing is sent; the activity cancels and finishes at once.
            AppLog.Logger.error("Cannot store the vCard", e);
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        onVcardCreated(file.getAbsolutePath());
    }

    public void onVcardCreated(String vcardPath) {

        Contact contact = getIntent().getParcelableExtra("contact");
        SipUri sendTo = getIntent().getParcelableExtra("send_to");
        // Falls back to 3 when the caller gave no send type.
        int sendToType = getIntent().getIntExtra("send_to_type", 3);

        EventData contactVCardED = ContactVCardEventData.create(sendTo, vcardPath);
        // A null from create means no event could be built for this recipient and path, so the
        // share is cancelled.
        if (contactVCardED == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        contactVCardED.setType(sendToType);
        contactVCardED.setReplyTo(replayEventData);
        // Only a contact whose details exist and are flagged restricted gets status -2; any other
        // contact keeps the status that create assigned.
        if (contact != null && contact.getDetails() != null && contact.getDetails().restricted) {
            contactVCardED.status = -2;
        }
        // Name and status time are reset just before send, so the event goes out with an empty
        // name and a zero time.
        contactVCardED.name = "";
        contactVCardED.statusTime = 0;
        contactVCardED.send(this, false);

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public Fragment getFragment() {
        Intent i = getIntent();
        // A missing id arrives as -1 and is passed to the fragment unchanged, together with the
        // lookup key, which may be null.
        long contactId = i.getLongExtra("contact_id", -1);
        String contactLookupKey = i.getStringExtra("contact_lookup_key");
        ShareContactFragment fragment = new ShareContactFragment();
        Bundle args = new Bundle();
        args.putLong("contact_id", contactId);
        args.putString("contact_lookup_key",
                contactLookupKey);
        fragment.setArguments(args);
        return fragment;
    }
}
