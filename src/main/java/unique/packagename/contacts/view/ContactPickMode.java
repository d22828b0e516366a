package unique.packagename.contacts.view;

/**
 * What a contact list is opened for. Screens pass the mode as its ordinal (argument "mode",
 * extra "extra_mode"), so the declaration order is part of that contract.
 */
public enum ContactPickMode {
	/** The contacts tab: a tap opens the contact, rows have actions. */
	NORMAL,
	/** A tap returns the contact id to the host. */
	PICK_CONTACT_ID,
	/** Several app users are ticked (forward and share pickers). */
	PICK_MULTIPLE_VIPPIE_NUMBER,
	/** Phone rows are listed; a tap, or the typed-number footer, returns a number. */
	PICK_PHONE_NUMBER,
	/** Like PICK_PHONE_NUMBER without the typed-number footer. */
	PICK_ONLY_PHONE_NUMBER
}
