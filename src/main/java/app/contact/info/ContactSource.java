package app.contact.info;

import com.jalvatra.contacts.Contact;

/**
 * Finds address-book contacts. {@link ContactRepository} reads them from the platform contacts
 * provider; the one instance is held by util.StringUtils. Every method answers null when no
 * contact matches.
 */
public interface ContactSource {

    /**
     * The contact with this number (the provider compares numbers loosely, so "+48 600 100 200"
     * finds a contact stored as "600100200"). With appOnly only a contact that the app's own
     * account holds (one with app data rows) is answered.
     */
    Contact findByNumber(String number, boolean appOnly);

    /**
     * The contact with this ContactsContract.Contacts id, kept for later calls.
     */
    Contact getContact(long id);

    Contact findByLookupKey(String lookupKey);

    /**
     * The first contact whose display name equals name; with appOnly only one that the app's own
     * account holds.
     */
    Contact findByName(String name, boolean appOnly);

    /**
     * The contact with this ContactsContract.Contacts id, read afresh.
     */
    Contact findById(long id);

    /**
     * The same as {@link #findById(long)}.
     */
    Contact findContact(long id);
}
