/*
 * Lists attachment actions, each holding a string resource id for its label and a drawable
 * resource id for its icon. CAMERA and PHOTO share the camera icon, and EMPTY uses a transparent
 * background.
 */
package unique.packagename.messages.picker;

import com.callmama.rcs.R;

public enum MessageActionPickerTypes {

    /**
     * The declaration order matters because MessageActionPickerItem parcels a type by its ordinal.
     */
    CAMERA(R.string.attachment_menu_camera, R.drawable.messages_camera),
    GALLERY(R.string.attachment_menu_gallery, R.drawable.messages_gallery),
    PHOTO(R.string.attachment_menu_camera_photo, R.drawable.messages_camera),
    VIDEO(R.string.attachment_menu_camera_video, R.drawable.messages_video),
    LOCATION(R.string.attachment_menu_location, R.drawable.messages_location),
    CONTACT(R.string.attachment_menu_contact, R.drawable.messages_share_contact),
    DOCUMENT(R.string.attachment_menu_document, R.drawable.messages_documents),
    EMPTY(R.string.attachment_menu_empty, R.drawable.transparent_bg),;

    public int idName;
    public int idIcon;

    MessageActionPickerTypes(int idName, int idIcon) {
        this.idName = idName;
        this.idIcon = idIcon;
    }
}
