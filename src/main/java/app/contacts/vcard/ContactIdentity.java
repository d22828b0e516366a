package app.contacts.vcard;

import e.g.f1;

/**
 * Custom vCard property carrying the contact id and login.
 */
public class ContactIdentity extends f1 {
    /**
     * Left at -1 by ContactIdentityScribe when the parsed value has no CONTACT_ID item.
     */
    public long contactId;
    public String login;
}
