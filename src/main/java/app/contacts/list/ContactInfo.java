package app.contacts.list;

/**
 * Per-contact info loaded from the raw contact entities.
 */
public class ContactInfo {

	public boolean hasVideo;
	/**
	 * Holds the raw contact URI as a string; it is set only when the contact has a photo row.
	 */
	public String photoUri;
	public long rawContactId;

	public ContactInfo(long contactId, long rawContactId) {
		this.rawContactId = rawContactId;
	}

}
