/*
 * Starts a video call from the actions popup: it looks up the contact by id in the shared contact
 * repository, passes the address of its primary SIP URI to CallActivity.startCall with the video
 * flag true, then closes the popup and clears the adapter's selection so all rows return to full
 * opacity.
 */
package app.contacts.list;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import unique.packagename.calling.CallActivity;
import app.contact.info.ContactSource;
import util.StringUtils;
import lib.voip.log.AppLog;

public class FreeVideoClickListener implements View.OnClickListener {

	public final ContactsAdapter adapter;
	public final long contactId;
	public final Context context;
	public final PopupWindow popup;

	public FreeVideoClickListener(ContactsAdapter adapter, long contactId, Context context, PopupWindow popup) {
		this.adapter = adapter;
		this.contactId = contactId;
		this.context = context;
		this.popup = popup;
	}

	@Override
	public void onClick(View view) {
		String setLocalHold = "Contacts: free vid clicked";

		AppLog.Logger.log(setLocalHold);

		Long id = contactId;
		Contact contact = ((ContactSource) StringUtils.contactRepository).getContact(id);
		SipUri uri = contact.getSipUri();
		CallActivity.startCall(context, uri.getAddress(), contact, true);

		popup.dismiss();
		ContactsAdapter.clearSelection(adapter);
	}

}
