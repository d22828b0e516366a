/*
 * Opens the message thread for the fragment's SIP URI and contact, then finishes the hosting
 * activity so the details screen does not stay behind.
 */
package app.contactdetails;

import android.content.Intent;
import android.view.View;

import unique.packagename.messages.MessagesFragmentActivity;

public class ChatOpenClickListener implements View.OnClickListener {
    public final ContactDetailsFragment fragment;

    public ChatOpenClickListener(ContactDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // MessagesFragmentActivity builds its own intent from the URI and the contact.
        Intent intent = MessagesFragmentActivity.createIntent(fragment.getContext(), fragment.sipUri, fragment.contact);
        fragment.getContext().startActivity(intent);
        fragment.getActivity().finish();
    }
}
