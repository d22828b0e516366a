/*
 * Opens a conversation with the phone number of a shared contact card when clicked. The name in
 * the SIP address is the card's first non-empty given name, read at click time, and it can be
 * null. bindView sets this listener only on cards whose number is non-empty.
 */
package app.chat.attachment;

import android.content.Context;
import android.view.View;

import com.jalvatra.sip.SipUri;

import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.messages.MessagesFragmentActivity;

import ezvcard.VCard;

public class ContactShareClickListener implements View.OnClickListener {
    public final ContactVCardEntryRenderer renderer;
    public final ContactVCardEventData contactCard;
    public final Context context;

    public ContactShareClickListener(final ContactVCardEntryRenderer renderer, final ContactVCardEventData contactCard, final Context context) {
        this.renderer = renderer;
        this.contactCard = contactCard;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        String number = contactCard.getNumber();
        VCard v_Card = contactCard.getVCard();
        Context context = this.context;
        String name = renderer.getDisplayName(v_Card);
        SipUri uri = new SipUri(number,null, name,null);
        context.startActivity(MessagesFragmentActivity.createIntent(context, uri, null));
    }
}
