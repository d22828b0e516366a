/*
 * Handles the number dialog opened by ContactPickClickListener and uses the same emails and phones
 * list objects it was given. The chosen position indexes phones. Several addresses open a second
 * dialog through NestedPhoneSelectListener, one address is used directly, and none sends an invite
 * with an empty recipient.
 */
package app.lordalor;

import android.content.DialogInterface;

import java.util.ArrayList;

import unique.packagename.VippieApplication;

public class PhoneSelectListener implements DialogInterface.OnClickListener {
    public final ContactPickClickListener contactPickClickListener;
    public final ArrayList<String> emails;
    public final ArrayList<String> phones;

    public PhoneSelectListener(ContactPickClickListener contactPickClickListener, ArrayList<String> emails, ArrayList<String> phones) {
        this.contactPickClickListener = contactPickClickListener;
        this.emails = emails;
        this.phones = phones;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The number dialog is closed before any address dialog appears, so only one dialog is
        // open at a time.
        dialog.dismiss();
        if (this.emails.size() > 1) {
            VippieApplication.showChoiceDialog(this.contactPickClickListener.activity, this.contactPickClickListener.activity.contact.name, this.emails.toArray(new String[this.emails.size()]), new NestedPhoneSelectListener(this, which));
        } else if (this.emails.size() == 1) {
            this.contactPickClickListener.activity.inviter.sendEmailInvite(this.emails.get(0), this.phones.get(which));
        } else {
            this.contactPickClickListener.activity.inviter.sendEmailInvite("", this.phones.get(which));
        }
    }
}
