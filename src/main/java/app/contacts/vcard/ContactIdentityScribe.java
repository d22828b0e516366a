/*
 * Reads and writes the X-ID vCard property, which carries a contact's id and login as KEY=value
 * parts named LOGIN and CONTACT_ID. Writing puts LOGIN before CONTACT_ID, while parsing accepts
 * the parts in any order.
 */
package app.contacts.vcard;

import android.text.TextUtils;

import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.parameter.VCardParameters;
import ezvcard.property.VCardProperty;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.ParseContext;
import ezvcard.io.text.WriteContext;
import com.github.mangstadt.vinnie.io.VObjectPropertyValues;

import java.util.ArrayList;
import java.util.List;

public class ContactIdentityScribe extends VCardPropertyScribe<ContactIdentity> {

    public ContactIdentityScribe(){
        super(ContactIdentity.class, "X-ID");
    }

    @Override
    public ContactIdentity _parseText(
            String value,
            VCardDataType dataType,
            VCardParameters parameters,
            ParseContext context) {
        VObjectPropertyValues.SemiStructuredValueIterator csv = new VObjectPropertyValues.SemiStructuredValueIterator(value);
        String val;
        String login = null;
        long contactId = -1;

        // Every part is checked. Parts with other prefixes, or parts that split on '=' into
        // anything other than two pieces, are skipped, and a later LOGIN or CONTACT_ID overrides
        // an earlier one. Missing parts leave login null and contactId -1.
        while ((val = csv.next()) != null){
                if (val.startsWith("LOGIN")) {
                    String[] vals = val.split("=");
                    if (vals.length == 2){
                        login = vals[1];
                    }
                } else if (val.startsWith("CONTACT_ID")) {
                    String[] vals = val.split("=");
                    if (vals.length == 2){
                        // A non-numeric id throws NumberFormatException out of the parser.
                        contactId = Long.parseLong(vals[1]);
                    }
                }

        }

        ContactIdentity identity = new ContactIdentity();
        identity.contactId = contactId;
        identity.login = login;
        return identity;
    }

    @Override
    public String _writeText(ContactIdentity property, WriteContext context) {
        ArrayList<String> values = new ArrayList<String>();
        String login="LOGIN=";
        // LOGIN is written only when it is non-empty, while CONTACT_ID is always written, -1
        // included. A login u1 with id 42 gives LOGIN=u1;CONTACT_ID=42, and no login gives just
        // CONTACT_ID=42.
        if (!TextUtils.isEmpty(property.login)){
            login += property.login;
            values.add(login);
        }

        String contactId="CONTACT_ID=";
        contactId += property.contactId;
        values.add(contactId);

        return VObjectPropertyValues.writeSemiStructured(values, false, false);
    }

    @Override
    public VCardDataType _defaultDataType(VCardVersion version) {
        return null;
    }

}
