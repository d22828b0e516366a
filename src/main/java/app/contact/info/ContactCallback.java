package app.contact.info;

import com.jalvatra.contacts.Contact;

/**
 * Told the result of a {@link ContactRepository.LookupTask}, on the main thread.
 */
public interface ContactCallback {

    /**
     * @param contact the contact found, or null when none matches
     */
    void onContactLoaded(Contact contact);
}
