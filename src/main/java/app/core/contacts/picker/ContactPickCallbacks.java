package app.core.contacts.picker;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

/**
 * What a contact picker tells the activity that hosts it (see ContactsBaseFragment).
 */
public interface ContactPickCallbacks {

	/**
	 * A number was picked, in PICK_PHONE_NUMBER and PICK_ONLY_PHONE_NUMBER modes.
	 */
	interface OnContactPicked {

		/**
		 * @param isFree true when the number is an app user's (reached for free)
		 * @param contact the contact the number belongs to, null for a typed number
		 */
		void onContactPicked(SipUri sipUri, boolean isFree, Contact contact);

		/**
		 * The picker calls this; a host that returns the number as a result overrides it.
		 */
		default void onUriPicked(SipUri sipUri, boolean isFree, Contact contact) {
			onContactPicked(sipUri, isFree, contact);
		}
	}

	/**
	 * A contact was picked, in PICK_CONTACT_ID mode.
	 */
	interface OnContactIdPicked {

		/**
		 * @param lookupKey the contact's lookup key
		 */
		void onContactIdPicked(long contactId, String lookupKey);
	}
}
