package lib.voip.contacts;

import android.graphics.Bitmap;

import com.jalvatra.contacts.Contact;

import app.core.util.Callback;

@Deprecated
public interface ContactAvatarProvider {

    /**
     * Loads the avatar of a contact.
     * @param contact The contact to load avatar for.
     * @param listener {@link Callback} handed the contact.
     */
    @Deprecated
    Bitmap loadAvatar(Contact contact, Callback<Contact> listener);

    /**
     * Completion signal with no arguments or result.
     */
    static interface Listener {
        void onDone();
    }
}
