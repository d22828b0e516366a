package app.contacts.vcard;

import android.text.TextUtils;

import lib.voip.log.AppLog;

import e.e.d_2;
import e.e.e.g1;
import e.f.l_2;
import e.g.f1;

import ezvcard.VCardVersion;

import java.util.List;

import unique.packagename.contacts.vcard.AvatarCustomField;

/**
 * Reads and writes the X-PHOTO property as a type marker followed by the avatar value, the order
 * e() writes them in.
 */
public class AvatarCustomFieldScribe extends g1 {

    public AvatarCustomFieldScribe(){
        super(AvatarCustomField.class, "X-PHOTO");
    }

    @Override
    public f1 c(
            String value,
            e.c_2 dataType,
            VCardVersion version,
            l_2 parameters,
            List warnings) {
        g1.c_2 csv = g1.k(value);
        String typeVal = csv.b();
        if (typeVal == null) {
            throw new d_2("Property value is blank.");
        }
        // The first item is consumed even when it is not a TYPE marker. ATT_ID is kept when the
        // marker lacks "=", has more than one "=", or names no AvatarType; valueOf matches
        // exactly, so "TYPE=login" also falls back.
        AvatarCustomField.AvatarType type = AvatarCustomField.AvatarType.ATT_ID;
        if (typeVal.startsWith("TYPE")){
            String[] vals = typeVal.split("=");
            if (vals.length == 2) {
                try {
                    type = AvatarCustomField.AvatarType.valueOf(vals[1]);
                } catch (IllegalArgumentException ex) {
                    AppLog.Logger.warn("AvatarCustomFieldScribe wrong type:" + typeVal);
                }
            }
        }

        // The avatar value is required; an empty one is rejected like a missing marker.
        value = csv.b();
        if (TextUtils.isEmpty(value)) {
            throw new d_2("Property value is blank.");
        }

        return AvatarCustomField.create(type, value);
    }

    @Override
    public String e(f1 f, VCardVersion version) {
        AvatarCustomField property = (AvatarCustomField) f;
        String type = "TYPE=" + property.type.name();
        return g1.n(new Object[] {
                type,
                property.value
        });
    }

    @Override
    public e.c_2 b(VCardVersion version) {
        return null;
    }

}
