package app.contacts.vcard;

import ezvcard.property.VCardProperty;

/**
 * Custom vCard property carrying the contact id and login.
 */
public class ContactIdentity extends VCardProperty {
    /**
     * Left at -1 by ContactIdentityScribe when the parsed value has no CONTACT_ID item.
     */
    public long contactId;
    public String login;
}
