package app.chat;

import android.content.Intent;

import app.chat.picker.MessageActionPickerFragment;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.features.transfer.ContactPickerActivity;
import unique.packagename.messages.picker.MessageActionPickerTypes;

/**
 * Starts what the user picked in the attachment panel of a chat, then closes the panel. The
 * results come back to the chat's onActivityResult (gallery 3, photo 2, video 5, location 8,
 * contact 31, document 32).
 */
public class ActionPickerListener implements MessageActionPickerFragment.Listener {

	public final BaseMessagesFragment fragment;

	public ActionPickerListener(BaseMessagesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onActionPicked(MessageActionPickerTypes type) {
		fragment.popExtraFragment();
		switch (type) {
			case GALLERY:
				BaseMessagesFragment.openMediaPicker(fragment);
				break;
			case CAMERA:
			case PHOTO:
				BaseMessagesFragment.launchPhotoCapture(fragment);
				break;
			case VIDEO:
				BaseMessagesFragment.launchVideoCapture(fragment);
				break;
			case LOCATION:
				BaseMessagesFragment.openMapPicker(fragment);
				break;
			case CONTACT: {
				Intent intent = ContactPickerActivity.newIntent(fragment.getContext(), ContactsFilter.ALL,
						ContactPickMode.PICK_CONTACT_ID, false);
				fragment.startActivityForResult(intent, 31);
				break;
			}
			case DOCUMENT:
				BaseMessagesFragment.openDocumentPicker(fragment);
				break;
			default:
				break;
		}
	}
}
