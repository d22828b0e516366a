/*
 * Starts an outgoing call to the row's Phone when its number-section call area is tapped, passing
 * the adapter's contact.
 */
package app.contact.info;

import android.view.View;

import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import unique.packagename.calling.CallActivity;

public class SipCallClickListener implements View.OnClickListener {

    public final NumberListAdapter adapter;
    public final Phone phone;

    public SipCallClickListener(NumberListAdapter adapter, Phone phone) {
        this.adapter = adapter;
        this.phone = phone;
    }

    @Override
    public void onClick(View view) {
        SipUri uri = phone;
        // The assignment stores the formatted URI on the row's own Phone object, since uri and
        // phone are the same reference, and then passes it to the call.
        CallActivity.startOutCall(adapter.activity, uri.formattedUri = SipFormattedUri.formatUri(uri, true), adapter.contact);
    }
}
