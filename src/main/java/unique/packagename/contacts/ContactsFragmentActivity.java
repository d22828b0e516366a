package unique.packagename.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import app.contacts.list.ContactListFragment;
import app.core.BaseFragmentActivity;
import app.core.contacts.picker.ContactPickCallbacks;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;

/**
 * Picks a number to tell a friend about the app (extra "mode", a {@link ContactMode}) from the
 * contacts of extra "filter" (a {@link ContactsFilter} ordinal). The number is returned as the
 * SipUri extra "uri" with RESULT_OK.
 */
public class ContactsFragmentActivity extends BaseFragmentActivity implements ContactPickCallbacks.OnContactPicked {

	public ContactsFilter filter = ContactsFilter.ALL;
	public ContactMode mode = ContactMode.NORMAL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		int type = getIntent().getIntExtra("filter", ContactsFilter.ALL.ordinal());
		if (type >= 0 && type < ContactsFilter.values().length) {
			filter = ContactsFilter.values()[type];
		}
		mode = ContactMode.fromIntent(getIntent());
		super.onCreate(savedInstanceState);
	}

	@Override
	public Fragment getFragment() {
		return ContactListFragment.newInstance(filter, ContactPickMode.PICK_ONLY_PHONE_NUMBER, false);
	}

	@Override
	public void onContactPicked(SipUri sipUri, boolean isFree, Contact contact) {
		Intent data = new Intent();
		data.putExtra("uri", sipUri);
		data.putExtra(ContactMode.EXTRA_MODE, mode.ordinal());
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
