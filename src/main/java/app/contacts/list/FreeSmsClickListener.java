/*
 * Opens the messages screen from the actions popup: it looks up the contact by id in the shared
 * contact repository, takes what getSipUri returns as a Phone and passes it with the contact to
 * MessagesFragmentActivity.createIntent, starts that activity from the stored context, then closes
 * the popup and clears the adapter's selection.
 */
package app.contacts.list;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import unique.packagename.messages.MessagesFragmentActivity;
import app.contact.info.ContactSource;
import util.StringUtils;
import lib.voip.log.AppLog;

public class FreeSmsClickListener implements View.OnClickListener {

	public final ContactsAdapter adapter;
	public final long contactId;
	public final Context context;
	public final PopupWindow popup;

	public FreeSmsClickListener(ContactsAdapter adapter, long contactId, Context context, PopupWindow popup) {
		this.adapter = adapter;
		this.contactId = contactId;
		this.context = context;
		this.popup = popup;
	}

	@Override
	public void onClick(View view) {
		String setLocalHold = "Contacts: free sms clicked";

		AppLog.Logger.log(setLocalHold);

		Long id = contactId;
		Contact contact = ((ContactSource) StringUtils.contactRepository).getContact(id);
		Phone e = contact.getSipUri();
		context.startActivity(MessagesFragmentActivity.createIntent(context, e, contact));

		popup.dismiss();
		ContactsAdapter.clearSelection(adapter);
	}

}
