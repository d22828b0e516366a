/*
 * Contact screen for credit transfer that lists buddy contacts in contact-id mode. It returns the
 * picked id to the caller under "contactId". TransferActivity.onActivityResult reads that key to
 * resolve the contact.
 */
package unique.packagename.features.transfer;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.contacts.list.ContactListFragment;
import app.core.contacts.list.ContactListCallbacks;
import app.core.BaseFragmentActivity;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;

public class ContactPickerForTransfer extends BaseFragmentActivity implements
        ContactListCallbacks.OnContactIdPickedListener {

    @Override
    public Fragment getFragment() {
        return ContactListFragment.newInstance(ContactsFilter.BUDDY, ContactPickMode.PICK_CONTACT_ID, false);
    }

    @Override
    public void onContactIdPicked(long contactId, String dataDetail) {
        Intent data = new Intent();
        data.putExtra("contactId", contactId);
        setResult(RESULT_OK, data);
        finish();
    }

}
