/*
 * Lets the user pick a contact to start a new message. The filter and freeMode extras from
 * createIntent choose the list fragment. In free mode it picks a contact id, handled by
 * onContactIdPicked; otherwise it picks a phone number, handled by onContactPicked. Each
 * successful pick opens the message screen and finishes this activity.
 */
package unique.packagename.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import util.StringUtils;

import app.contact.info.ContactRepository;
import app.contact.info.ContactSource;
import app.contacts.list.ContactListFragment;
import app.core.contacts.picker.ContactPickCallbacks;

import app.core.BaseFragmentActivity;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;

public class MessageCreateActivity extends BaseFragmentActivity implements ContactPickCallbacks.OnContactPicked, ContactPickCallbacks.OnContactIdPicked {

    public ContactsFilter filter = ContactsFilter.BUDDY;
    public boolean freeMode = true;

    @Override
    public Fragment getFragment() {
        if (freeMode) {
            return ContactListFragment.newInstance(filter, ContactPickMode.PICK_CONTACT_ID, false);
        } else {
            return ContactListFragment.newInstance(filter, ContactPickMode.PICK_PHONE_NUMBER, false);
        }

    }

    public static Intent createIntent(Context context, ContactsFilter filter, boolean freeMode) {
        Intent intent = new Intent(context, MessageCreateActivity.class);
        // The filter is sent as its ordinal and onCreate indexes values() with it, so both sides
        // depend on the enum order.
        intent.putExtra("type", filter.ordinal());
        intent.putExtra("free", freeMode);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both fields are set before super.onCreate. Missing extras give ordinal 0 (the first
        // filter) and free mode.
        filter = ContactsFilter.values()[getIntent().getIntExtra("type", 0)];
        freeMode = getIntent().getBooleanExtra("free", true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onContactPicked(SipUri sipUri, boolean isFree, Contact contact) {
        // The user part must contain only digits, *, #, +, parentheses, spaces or hyphens. For
        // example, "+1 (555) 010-2" passes and "alice" shows the toast. An empty user also
        // matches, because the pattern allows zero characters.
        if (sipUri.getUser().matches("[0-9*#+() -]*")) {
            // Phone number
            sipUri = new SipUri(sipUri.getUser(), sipUri.domain, sipUri.port, sipUri.contact, sipUri.transportSuffix);
            sipUri.isPhone = true;
            startActivity(MessagesFragmentActivity.createIntent(this, sipUri, contact));
            finish();
        } else {
            Toast.makeText(MessageCreateActivity.this, R.string.contact_not_gsm_callable_alert, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.menu_new_msg);
    }

    @Override
    public void onContactIdPicked(long contactId, String s) {
        // The shared contact source is cast to ContactRepository to look up the id. A contact
        // without a phone does nothing, and the picker stays open.
        ContactSource contactSource = StringUtils.contactSource;
        Contact contact = ((ContactRepository) contactSource).getContact(contactId);
        Phone phone = contact.getPhone();
        if (phone != null) {
            final MessageCreateActivity context = this;
            final Intent intent = MessagesFragmentActivity.createIntent(context, phone, contact);
            startActivity(intent);
            finish();
        }
    }
}
