/*
 * Callback contract with one method that receives a chosen Contact.
 */
package app.contact.info;

import com.jalvatra.contacts.Contact;

public interface ContactSelectionListener {
    void onContactSelected(Contact contact);
}
