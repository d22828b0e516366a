package app.core.contacts.picker;

/**
 * An activity that hosts a contact picker in PICK_CONTACT_ID mode under the other callback name.
 */
public interface ContactPickerHost {

	interface PickListener {

		/**
		 * @param lookupKey the contact's lookup key
		 */
		void onContactPicked(long contactId, String lookupKey);
	}
}
