/*
 * Contact picker that reuses the message-creation screen and returns the choice to its caller
 * instead of opening a conversation. newIntent packs the filter and pick mode as enum ordinals
 * plus a flag. onCreate turns the mode ordinal back into pickMode before base setup runs, and
 * getFragment passes it, with the inherited filter, into the contact list. Whichever pick callback
 * fires sets RESULT_OK with the chosen data and closes the screen.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import app.contacts.list.ContactListFragment;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.messages.MessageCreateActivity;

public class ContactPickerActivity extends MessageCreateActivity {
    public ContactPickMode pickMode;

    @Override
    public void onContactIdPicked(long contactId, String dataDetail) {
        Intent data = new Intent();
        data.putExtra("contactId", contactId);
        data.putExtra("contact_lookup_key", dataDetail);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onContactPicked(SipUri uri, boolean searching, final Contact contactDetails) {
        Intent data = new Intent();
        data.putExtra("extra_phone", uri);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public Fragment getFragment() {
        return ContactListFragment.newInstance(filter, pickMode, false);
    }

    public static Intent newIntent(final Context context, final ContactsFilter f, final ContactPickMode mode, final boolean disabledFilter) {
        final Intent i = new Intent(context, ContactPickerActivity.class);
        // Enums travel as ordinals, so both ends depend on the same constant order in
        // ContactsFilter and ContactPickMode.
        i.putExtra("type", f.ordinal());
        i.putExtra("free", disabledFilter);
        i.putExtra("extra_mode", mode.ordinal());
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so getFragment already sees the mode if base setup builds the
        // fragment. Without the extra, ordinal 4 is used.
        pickMode = ContactPickMode.values()[getIntent().getIntExtra("extra_mode", 4)];
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getScreenTitle() {
        return null;
    }
}
