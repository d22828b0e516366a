package app.core.contacts.list;

import app.core.contacts.picker.ContactPickCallbacks;

/**
 * Callbacks of the contact list to its host activity.
 */
public interface ContactListCallbacks {

	/**
	 * The same callback as {@link ContactPickCallbacks.OnContactIdPicked}.
	 */
	interface OnContactIdPickedListener extends ContactPickCallbacks.OnContactIdPicked {
	}
}
