/*
 * Sends an SMS invite to one of the numbers of the activity's contact, or starts contact picking
 * when no contact is set. Picking opens ContactsFragmentActivity in SMS-invite mode with filter 2
 * under request code 2, so the result comes back to the activity's onActivityResult with that
 * code. With a contact, its plain numbers are gathered. A single number is used directly, several
 * go to a choice dialog whose selection is sent, and none produces a toast.
 */
package app.lordalor;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Phone;

import java.util.ArrayList;
import java.util.Iterator;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.features.lordalor.LordaLorActivity;

public class InviteContactsClickListener implements View.OnClickListener {
    public final LordaLorActivity activity;

    public InviteContactsClickListener(LordaLorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (this.activity.contact == null) {
            // Flag 131072 is FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an already open contacts
            // screen forward instead of stacking another one.
            Intent intent = new Intent(this.activity.context, ContactsFragmentActivity.class).addFlags(131072);
            intent.putExtra("filter", 2);
            ContactMode.PICK_PHONE_NUMBER_FOR_TELL_SMS.setupStartIntent(intent);
            this.activity.startActivityForResult(intent, 2);
            return;
        }
        final ArrayList<String> numbers = new ArrayList();
        Iterator it = this.activity.contact.phones.iterator();
        while (it.hasNext()) {
            Phone phone = (Phone) it.next();
            // only plain phone numbers can receive an SMS invite
            if (!phone.getNumber().contains("@")) {
                if (!phone.getNumber().contains("_")) {
                    numbers.add(phone.getNumber());
                }
            }
        }
        // The dialog position matches an index in numbers because the array is built from that
        // list in order; for example, a contact with two numbers and one '@' address shows two
        // choices.
        if (numbers.size() > 1) {
            VippieApplication.showChoiceDialog(this.activity, this.activity.contact.name, numbers.toArray(new String[numbers.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    InviteContactsClickListener.this.activity.inviter.sendSmsInvite(numbers.get(which));
                    dialog.dismiss();
                }
            });
        } else if (numbers.size() == 1) {
            this.activity.inviter.sendSmsInvite(numbers.get(0));
        } else {
            Toast.makeText(this.activity, this.activity.getString(R.string.on_empty_phone_chosen), Toast.LENGTH_SHORT).show();
        }
    }
}
