/*
 * Handles a tap on a row's free call button by starting a non-video call. When the adapter holds a
 * found user, it builds a SipUri from that user's login and phone number and starts a SIP call.
 * Otherwise it starts a plain phone call to the row's Phone.
 */
package app.contact.info;

import android.view.View;

import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import unique.packagename.calling.CallActivity;

/**
 * Listener to be used when clicked on call icon.
 * Starts CallActivity.
 */
public class CallClickListener implements View.OnClickListener {

    public final NumberListAdapter adapter;
    public final Phone phone;

    public CallClickListener(NumberListAdapter adapter, Phone phone) {
        this.adapter = adapter;
        this.phone = phone;
    }

    @Override
    public void onClick(final View view) {
        // The found user takes priority, so on a found-user screen the row's own phone field plays
        // no part in the call.
        if (adapter.foundUser != null){
            SipUri sip=new SipUri(adapter.foundUser.login, "", adapter.foundUser.phoneNumber,"");
            CallActivity.startSipCall(adapter.activity, sip.toFormattedUri(), adapter.contact, false);
        }else{
            CallActivity.startPhoneCall(adapter.activity, phone, false);
        }
    }
}
