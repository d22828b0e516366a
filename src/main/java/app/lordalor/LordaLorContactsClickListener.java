/*
 * Opens the contact list in PICK_PHONE_NUMBER_FOR_TELL mode with filter 1 and waits for a result
 * under request code 1. Flag 131072 (FLAG_ACTIVITY_REORDER_TO_FRONT) brings an already open
 * contacts screen forward.
 */
package app.lordalor;

import android.content.Intent;
import android.view.View;

import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.features.lordalor.LordaLorActivity;

public class LordaLorContactsClickListener implements View.OnClickListener {
    public final LordaLorActivity activity;

    public LordaLorContactsClickListener(LordaLorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this.activity.context, ContactsFragmentActivity.class).addFlags(131072);
        intent.putExtra("filter", 1);
        ContactMode.PICK_PHONE_NUMBER_FOR_TELL.setupStartIntent(intent);
        this.activity.startActivityForResult(intent, 1);
    }
}
