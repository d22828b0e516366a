/*
 * Handles the second, address-choosing dialog. The tapped position selects an address from the
 * PhoneSelectListener's emails, which is paired with the number chosen earlier and sent as one
 * email invite before the dialog is dismissed.
 */
package app.lordalor;

import android.content.DialogInterface;

public class NestedPhoneSelectListener implements DialogInterface.OnClickListener {
    public final PhoneSelectListener phoneSelectListener;
    // index of the phone number chosen in the previous dialog
    public final int phoneIndex;

    public NestedPhoneSelectListener(PhoneSelectListener phoneSelectListener, int phoneIndex) {
        this.phoneSelectListener = phoneSelectListener;
        this.phoneIndex = phoneIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.phoneSelectListener.contactPickClickListener.activity.inviter.sendEmailInvite(this.phoneSelectListener.emails.get(which), this.phoneSelectListener.phones.get(this.phoneIndex));
        dialog.dismiss();
    }
}
