/*
 * Lets the user pick a buddy contact to block. The contact list fragment runs in ID-pick mode, and
 * onContactPicked then sends a block request for the contact's phone number on a worker thread.
 * Only an OK reply marks the phone label as blocked in the local contacts data. The activity
 * finishes either way.
 */
package unique.packagename.block;

import android.content.ContentResolver;
import android.content.Context;

import androidx.fragment.app.Fragment;

import app.core.BaseFragmentActivity;
import app.contact.info.ContactRepository;
import contacts.sync.BatchOperation;
import app.contacts.sync.ContactDataBuilder;
import app.contacts.list.ContactListFragment;
import app.core.contacts.picker.ContactPickerHost;
import app.core.http.BlockAction;

import common.http.HttpRequestSender;

import com.jalvatra.contacts.Contact;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

import util.StringUtils;

public class PickerContactForBlockActivity extends BaseFragmentActivity
		implements ContactPickerHost.PickListener {

	@Override
	public Fragment getFragment() {
		return ContactListFragment.newInstance(ContactsFilter.BUDDY,
				ContactPickMode.PICK_CONTACT_ID, false);
	}

	@Override
	public void onContactPicked(final long contactId, final String uid) {
		// The network request and the content-resolver writes run off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Contact contact = ((ContactRepository) StringUtils.contactSource).getContactById(contactId);
				IHttpAction action = new BlockAction(true, contact.getPhone().number);
				HttpActionResponse response = HttpRequestSender.execute(PickerContactForBlockActivity.this,
						action);

				if (response.getStatus() == HttpActionResponse.Status.OK) {
					Context context = PickerContactForBlockActivity.this;
					ContentResolver resolver = context.getContentResolver();
					BatchOperation batchOperation = new BatchOperation(context, resolver);
					ContactDataBuilder cdb = new ContactDataBuilder(contact.id, batchOperation);
					cdb.setPhoneLabel(contact.getPhone(), true, contact);
					batchOperation.flush();
				}
				// finish() is posted to the UI thread and runs even when the request failed, so
				// the user always returns to the previous screen.
				PickerContactForBlockActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PickerContactForBlockActivity.this.finish();
					}
				});
			}
		}).start();
	}
}
