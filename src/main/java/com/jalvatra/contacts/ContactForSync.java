package com.jalvatra.contacts;

/**
 * A contact row whose avatar is to be synced: the number the avatar belongs to, the provider ids
 * of the contact and its raw contact, the data row (and photo row) to write, and the time of the
 * avatar's last change on the server.
 */
public class ContactForSync {
	public String number;
	public long contactId = -1;
	public long rawContactId = -1;
	public long avatarTimestamp;
	public String dataUri;
	public String photoUri;
}
