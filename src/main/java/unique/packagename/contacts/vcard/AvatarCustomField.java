/*
 * Vcard property that carries an avatar value and its kind; create sets both fields, while a
 * directly built instance starts as ATT_ID with a null value.
 */
package unique.packagename.contacts.vcard;

import ezvcard.property.VCardProperty;

public class AvatarCustomField extends VCardProperty {

    public enum AvatarType {
        ATT_ID,
        TEMP_ID,
        LOGIN
    }

    public String value;
    public AvatarType type = AvatarType.ATT_ID;

    public static AvatarCustomField create(AvatarType type, String value) {
        AvatarCustomField acf = new AvatarCustomField();
        acf.type = type;
        acf.value = value;
        return acf;
    }
}
