/*
 * Starts an email invite for the contact held by the activity, letting the user choose which of
 * its entries to use. With no contact set, it takes one of two routes: a blank email invite, or
 * the phone-number contact picker under request code 3. With a contact, it sorts the contact's
 * entries into plain numbers and email-like addresses. It then asks through one or two choice
 * dialogs, with PhoneSelectListener and NestedPhoneSelectListener handling the later picks, and
 * finally hands one address and one number to the activity's inviter.
 */
package app.lordalor;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Phone;

import java.util.ArrayList;
import java.util.Iterator;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.features.lordalor.LordaLorActivity;
import unique.packagename.features.transfer.ContactPickerActivity;

public class ContactPickClickListener implements View.OnClickListener {
    public final LordaLorActivity activity;

    public ContactPickClickListener(LordaLorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (this.activity.contact == null) {
            if (TextUtils.isEmpty("")) {
                this.activity.inviter.sendEmailInvite("", "");
                return;
            } else {
                Intent intent = ContactPickerActivity.newIntent(this.activity, ContactsFilter.ALL, ContactPickMode.PICK_ONLY_PHONE_NUMBER, false);
                this.activity.startActivityForResult(intent, 3);
                return;
            }
        }
        // Both lists keep the order of contact.phones, so a dialog position maps straight back to
        // an index in the matching list.
        ArrayList<String> phones = new ArrayList();
        ArrayList<String> emails = new ArrayList();
        Iterator it = this.activity.contact.phones.iterator();
        while (it.hasNext()) {
            Phone phone = (Phone) it.next();
            // addresses containing '@' or '_' are treated as e-mail addresses
            if (phone.getNumber().contains("@") || phone.getNumber().contains("_")) {
                emails.add(phone.getNumber());
            } else {
                phones.add(phone.getNumber());
            }
        }
        // With several numbers the user picks one first, and PhoneSelectListener then deals with
        // the addresses; for example, 2 numbers and 3 addresses lead to a number dialog followed
        // by an address dialog.
        if (phones.size() > 1) {
            VippieApplication.showChoiceDialog(this.activity, this.activity.contact.name, phones.toArray(new String[phones.size()]), new PhoneSelectListener(this, emails, phones));
        } else if (phones.size() == 1) {
            if (emails.size() > 1) {
                VippieApplication.showChoiceDialog(this.activity, this.activity.contact.name, emails.toArray(new String[emails.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ContactPickClickListener.this.activity.inviter.sendEmailInvite(emails.get(which), phones.get(0));
                        dialog.dismiss();
                    }
                });
            } else if (emails.size() == 1) {
                this.activity.inviter.sendEmailInvite(emails.get(0), phones.get(0));
            } else {
                // When no address is found, the invite goes out with an empty recipient but still
                // carries the number.
                this.activity.inviter.sendEmailInvite("", phones.get(0));
            }
        } else {
            // Without a plain number no invite is sent, even when the contact has email-like
            // entries.
            Toast.makeText(this.activity, this.activity.getString(R.string.on_empty_phone_chosen), Toast.LENGTH_SHORT).show();
        }
    }
}
