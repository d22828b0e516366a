package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;

import app.contact.info.ContactInfoFragment;
import app.contact.info.FoundUserInfoFragment;
import app.core.BaseFragmentActivity;
import unique.packagename.features.search.FoundUser;

/**
 * The page of one contact. An address-book contact (extras EXTRA_CONTACT_ID or EXTRA_LOOKUP_KEY)
 * and a number that is no contact (EXTRA_NOT_A_CONTACT_NUMBER) are shown by
 * {@link ContactInfoFragment}; a user found by the search is shown by it too when the user has a
 * phone number (with the panels that save the user), otherwise by {@link FoundUserInfoFragment}.
 * The fragments read the extras themselves; their layouts bring their own toolbar.
 */
public class ContactInfoActivity extends BaseFragmentActivity {

	public static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";
	public static final String EXTRA_LOOKUP_KEY = "EXTRA_LOOKUP_KEY";
	public static final String EXTRA_FOUND_USER = "EXTRA_FOUND_USER";
	public static final String EXTRA_NOT_A_CONTACT_NUMBER = "EXTRA_NOT_A_CONTACT_NUMBER";

	public static Intent intentForContactId(Context context, long contactId) {
		Intent intent = new Intent(context, ContactInfoActivity.class);
		intent.putExtra(EXTRA_CONTACT_ID, contactId);
		return intent;
	}

	/**
	 * A contact without a provider row (id below 0) is shown by its first number.
	 */
	public static Intent intentForContact(Context context, Contact contact) {
		Intent intent = intentForContactId(context, contact.id);
		if (!TextUtils.isEmpty(contact.lookupKey)) {
			intent.putExtra(EXTRA_LOOKUP_KEY, contact.lookupKey);
		}
		if (contact.id < 0 && contact.getPhone() != null) {
			intent.putExtra(EXTRA_NOT_A_CONTACT_NUMBER, contact.getPhone().number);
		}
		return intent;
	}

	public static Intent createIntent(Context context, Contact contact) {
		return intentForContact(context, contact);
	}

	public static Intent intentForFoundUser(Context context, FoundUser user) {
		Intent intent = new Intent(context, ContactInfoActivity.class);
		intent.putExtra(EXTRA_FOUND_USER, user);
		// FoundUser gives "+" and the number, only "+" when the user hides it.
		if (user.phoneNumber.length() > 1) {
			intent.putExtra(EXTRA_NOT_A_CONTACT_NUMBER, user.phoneNumber);
		}
		return intent;
	}

	/**
	 * The fragments give no title (their header shows the name), so the toolbar shows none.
	 */
	@Override
	public String getScreenTitle() {
		return "";
	}

	@Override
	public void setUpLayout() {
		setContentView(R.layout.contact_info_activity);
	}

	@Override
	public Fragment getFragment() {
		Intent intent = getIntent();
		FoundUser user = intent.getParcelableExtra(EXTRA_FOUND_USER);
		if (user != null && !intent.hasExtra(EXTRA_NOT_A_CONTACT_NUMBER)) {
			FoundUserInfoFragment fragment = new FoundUserInfoFragment();
			Bundle args = new Bundle();
			args.putParcelable("p_founduser", user);
			fragment.setArguments(args);
			return fragment;
		}
		return new ContactInfoFragment();
	}
}
