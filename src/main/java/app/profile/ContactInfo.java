package app.profile;

import android.content.Context;

import java.util.Date;

/**
 * A user's profile as the app keeps it: the user's own (edited here and uploaded) or another
 * user's (downloaded for display). {@link ProfileRepository} hands them out; {@link ProfileData}
 * is the kept form.
 */
public interface ContactInfo {

	/**
	 * The writer of this profile's values; the same one until its edits are uploaded.
	 */
	ProfileWriter getEditor();

	/** Whether edits are waiting to be uploaded. */
	boolean hasEditor();

	/** Whether the profile was downloaded at least once. */
	boolean isFetched();

	/** Forgets every value. */
	void clear();

	String getFirstName();

	String getLastName();

	boolean hasEmail();

	String getEmail();

	/** The ISO code of the user's country, e.g. "pl". */
	String getCountryIso();

	String getCity();

	String getSex();

	int getTimeZone();

	/** The birthday; 1900-01-01 when none is known. */
	Date getBirthday();

	/** The birthday as shown to the user; "1900-01-01" when none is known. */
	String getBirthdayText(Context context);

	boolean isSharePhone();

	String getPhone();

	String getPresenceText();

	int getPresenceStatus();
}
