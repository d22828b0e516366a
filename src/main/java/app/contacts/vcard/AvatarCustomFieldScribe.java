/*
 * Reads and writes the X-PHOTO vCard property that ShareContactFragment adds to say where a shared
 * contact's avatar comes from. The text form has two semicolon-separated parts: a TYPE=<AvatarType
 * name> part, then the avatar value.
 */
package app.contacts.vcard;

import android.text.TextUtils;

import lib.voip.log.AppLog;

import ezvcard.io.CannotParseException;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.parameter.VCardParameters;
import ezvcard.property.VCardProperty;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.ParseContext;
import ezvcard.io.text.WriteContext;
import com.github.mangstadt.vinnie.io.VObjectPropertyValues;

import java.util.List;

import unique.packagename.contacts.vcard.AvatarCustomField;

public class AvatarCustomFieldScribe extends VCardPropertyScribe<AvatarCustomField> {

    public AvatarCustomFieldScribe(){
        super(AvatarCustomField.class, "X-PHOTO");
    }

    @Override
    public AvatarCustomField _parseText(
            String value,
            VCardDataType dataType,
            VCardParameters parameters,
            ParseContext context) {
        // The first part decides the type. It falls back to ATT_ID unless it starts with TYPE and
        // splits on '=' into exactly two pieces that name a real AvatarType; an unknown name is
        // logged and also gives ATT_ID. For example, "TYPE=LOGIN;u1" gives LOGIN with value u1,
        // and "TYPE=X;u1" gives ATT_ID with u1.
        VObjectPropertyValues.SemiStructuredValueIterator csv = new VObjectPropertyValues.SemiStructuredValueIterator(value);
        String typeVal = csv.next();
        if (typeVal == null) {
            throw new CannotParseException("Property value is blank.");
        }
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

        // The second part is always taken as the value, even when the first part was not a TYPE
        // part. A missing or empty second part rejects the property.
        value = csv.next();
        if (TextUtils.isEmpty(value)) {
            throw new CannotParseException("Property value is blank.");
        }

        return AvatarCustomField.create(type, value);
    }

    @Override
    public String _writeText(AvatarCustomField property, WriteContext context) {
        // Writes the type name first and the value second, the order that _parseText expects.
        String type = "TYPE=" + property.type.name();
        return VObjectPropertyValues.writeSemiStructured(java.util.Arrays.asList(new Object[] {
                type,
                property.value
        }), false, false);
    }

    @Override
    public VCardDataType _defaultDataType(VCardVersion version) {
        return null;
    }

}
