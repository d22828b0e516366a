/*
 * Opens the messages screen for the row's Phone. It passes the adapter's contact, which
 * FoundUserInfoFragment sets to null when it builds the adapter.
 */
package app.contact.info;

import android.view.View;

import com.jalvatra.contacts.Phone;

import unique.packagename.messages.MessagesFragmentActivity;

public class MessageClickListener implements View.OnClickListener {

    public final NumberListAdapter adapter;
    public final Phone phone;

    public MessageClickListener(final NumberListAdapter adapter, final Phone phone) {
        this.adapter = adapter;
        this.phone = phone;
    }

    @Override
    public void onClick(final View view) {
        adapter.activity.startActivity(MessagesFragmentActivity.createIntent(adapter.activity, phone, adapter.contact));
    }
}
