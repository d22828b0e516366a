/*
 * Starts a video SIP call when a row's video button is tapped, choosing the recipient the same way
 * as the free call button does.
 */
package app.contact.info;

import android.view.View;

import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import unique.packagename.calling.CallActivity;

public class VideoCallClickListener implements View.OnClickListener {

    public final NumberListAdapter adapter;
    public final Phone phone;

    public VideoCallClickListener(final NumberListAdapter adapter, final Phone phone) {
        this.adapter = adapter;
        this.phone = phone;
    }

    @Override
    public void onClick(final View v) {
        SipUri recipient;
        // With a found user, the recipient is a SipUri built from that user's login and phone
        // number; otherwise it is the row's Phone.
        if (adapter.foundUser != null) {
            recipient = new SipUri(adapter.foundUser.login, "", adapter.foundUser.phoneNumber, "");
        } else {
            recipient = phone;
        }
        String uri = "Call video on:" + recipient;
        CallActivity.startSipCall(adapter.activity, recipient.toFormattedUri(), adapter.contact, true);
    }
}
