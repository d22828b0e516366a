/*
 * Shows a contact's details as a titleless dialog-style activity by hosting ContactDetailsFragment
 * in R.id.frame. createIntent stores a contact and a SIP URI under the two private keys. onCreate
 * reads them back and passes the URI and the contact's lookup key to the fragment as arguments.
 * onResume and onPause report whether this screen is visible to the application class, using the
 * class's simple name.
 */
package unique.packagename.contacts.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import app.contactdetails.ContactDetailsFragment;

import unique.packagename.VippieApplication;

public class ContactBadgeFragmentActivity extends AppCompatActivity {

	private static final String EXTRA_CONTACT = "EXTRA_CONTACT";
	private static final String EXTRA_URI = "EXTRA_URI";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView; otherwise the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.details_dialog_activity);

		SipFormattedUri callTo = getIntent().getParcelableExtra(EXTRA_URI);
		final Contact contact = getIntent().<Contact>getParcelableExtra(EXTRA_CONTACT);

		Fragment fragment = new ContactDetailsFragment();

		Bundle bundle = new Bundle();
		// With no contact, the lookup-key argument is left out and the fragment receives only the
		// URI, which may itself be null.
		if (contact != null) {
			bundle.putString("EXTRA_CONTACT_LOOKUP_KEY", contact.lookupKey);
		}
		bundle.putParcelable(EXTRA_URI, callTo);
		fragment.setArguments(bundle);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.frame, fragment);
		transaction.commit();
	}

	@Override
	public void onResume() {
		VippieApplication.setForeground(true, ContactBadgeFragmentActivity.class.getSimpleName());
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		VippieApplication.setForeground(false, ContactBadgeFragmentActivity.class.getSimpleName());
	}

	public static Intent createIntent(Context context, SipFormattedUri uri, Contact contact)
	{
		Intent intent = new Intent(context, ContactBadgeFragmentActivity.class);
		intent.putExtra(EXTRA_CONTACT, contact);
		intent.putExtra(EXTRA_URI, uri);
		return intent;
	}
}
