package app.contact.info;

import android.util.Log;
import android.view.View;

import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import unique.packagename.messages.MessagesFragmentActivity;

public class SmsCloneClickListener implements View.OnClickListener {

    public final NumberListAdapter adapter;
    public final Phone phone;

    public SmsCloneClickListener(NumberListAdapter adapter, Phone phone) {
        this.adapter = adapter;
        this.phone = phone;
    }

    @Override
    public void onClick(View view) {
        try {
            // Works on a clone, so setting paid leaves the row's Phone unchanged. If cloning
            // fails, it is logged and nothing opens.
            SipUri phone = (Phone) this.phone.clone();
            phone.paid = true;
            adapter.activity.startActivity(MessagesFragmentActivity.createIntent(adapter.activity, phone, adapter.contact));
        } catch (CloneNotSupportedException e) {
            Log.e("NumberListAdapter", "Cannot clone object");
        }

    }

}
