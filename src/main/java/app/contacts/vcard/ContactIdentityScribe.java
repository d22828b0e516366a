package app.contacts.vcard;

import android.text.TextUtils;

import e.e.e.g1;
import e.f.l_2;
import e.g.f1;

import ezvcard.VCardVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the X-ID property as LOGIN= and CONTACT_ID= items.
 */
public class ContactIdentityScribe extends g1 {

    public ContactIdentityScribe(){
        super(ContactIdentity.class, "X-ID");
    }

    @Override
    public f1 c(
            String value,
            e.c_2 dataType,
            VCardVersion version,
            l_2 parameters,
            List warnings) {
        g1.c_2 csv = g1.k(value);
        String val;
        String login = null;
        long contactId = -1;

        // Items are matched by prefix and split on "="; one not splitting into exactly two parts
        // is ignored, so "LOGIN=" leaves login null. A later item overwrites an earlier one, and a
        // non-numeric CONTACT_ID throws NumberFormatException.
        while ((val = csv.b()) != null){
                if (val.startsWith("LOGIN")) {
                    String[] vals = val.split("=");
                    if (vals.length == 2){
                        login = vals[1];
                    }
                } else if (val.startsWith("CONTACT_ID")) {
                    String[] vals = val.split("=");
                    if (vals.length == 2){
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
    public String e(f1 f, VCardVersion version) {
        ContactIdentity property = (ContactIdentity) f;
        ArrayList<String> values = new ArrayList<String>();
        String login="LOGIN=";
        // An empty login is left out but CONTACT_ID is always written: an empty login and id 42
        // give just "CONTACT_ID=42".
        if (!TextUtils.isEmpty(property.login)){
            login += property.login;
            values.add(login);
        }

        String contactId="CONTACT_ID=";
        contactId += property.contactId;
        values.add(contactId);

        return g1.n(values.toArray());
    }

    @Override
    public e.c_2 b(VCardVersion version) {
        return null;
    }

}
