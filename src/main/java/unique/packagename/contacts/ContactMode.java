package unique.packagename.contacts;

import android.content.Intent;

/**
 * Why a contact screen was opened. It travels as the ordinal in the intent extra "mode".
 */
public enum ContactMode {
	NORMAL,
	/** Picking a number to tell a friend about the app. */
	PICK_PHONE_NUMBER_FOR_TELL,
	/** Picking a number to send the invitation to by SMS. */
	PICK_PHONE_NUMBER_FOR_TELL_SMS;

	public static final String EXTRA_MODE = "mode";

	/**
	 * Marks the intent that opens a contact screen with this mode.
	 */
	public void setupStartIntent(Intent intent) {
		intent.putExtra(EXTRA_MODE, ordinal());
	}

	/**
	 * The mode an intent was started with; NORMAL when it carries none.
	 */
	public static ContactMode fromIntent(Intent intent) {
		int ordinal = intent == null ? 0 : intent.getIntExtra(EXTRA_MODE, 0);
		if (ordinal < 0 || ordinal >= values().length) {
			return NORMAL;
		}
		return values()[ordinal];
	}
}
