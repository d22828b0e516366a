/*
 * Launches LordaLorActivity from the stored context when a contact card's left action is clicked.
 * The renderer and the card are kept alongside the context for the click.
 */
package app.chat.attachment;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.features.lordalor.LordaLorActivity;

/**
 * Set only on cards without a number. It opens LordaLorActivity with no extras.
 */
public class LordaLorClickListener implements View.OnClickListener {
    public final ContactVCardEntryRenderer renderer;
    public final Context context;
    public final ContactVCardEventData contactCard;

    public LordaLorClickListener(final ContactVCardEntryRenderer renderer, final Context context, final ContactVCardEventData card) {
        this.renderer = renderer;
        this.context = context;
        this.contactCard = card;
    }

    @Override
    public void onClick(View v) {
        // No NEW_TASK flag is added, so the stored context must be able to start activities
        // directly, as the row context passed to bindView is.
        Intent intent = new Intent(context, LordaLorActivity.class);
        renderer.getDisplayName(contactCard.getVCard());
        context.startActivity(intent);
    }
}
