/*
 * Builds SipFormattedUri values from any SipUri. formatUri returns an existing SipFormattedUri
 * unchanged; in formatted mode it rewrites the user part into a dialable number using the
 * account's country code, and otherwise copies the fields, preferring a Phone's formattedName when
 * set. Parceling is left entirely to SipUri.
 */
package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.contacts.Phone;

import app.settings.callbacks.AppSettings;
import app.sip.core.PhoneNumbers;

import unique.packagename.VippieApplication;

/**
 * Represents formatted SIP URI.
 * 
 * @see SipUri
 */
public class SipFormattedUri extends SipUri {
	public static final Parcelable.Creator<SipFormattedUri> CREATOR = new Parcelable.Creator<SipFormattedUri>() {
		@Override
		public SipFormattedUri createFromParcel(Parcel source) {
			return new SipFormattedUri(source);
		}

		@Override
		public SipFormattedUri[] newArray(int size) {
			return new SipFormattedUri[size];
		}
	};

	/**
	 * Copies user, domain, nickName, displayName and number from the source and records the given
	 * flag.
	 */
	public SipFormattedUri(SipUri uri, boolean formatted) {
		super(uri.getUser(), uri.domain, uri.nickName, uri.displayName, uri.number);
		this.formatted = formatted;
	}

	public SipFormattedUri(String name, String domain, String nickName, String number, boolean formatted) {
		super(name, domain, nickName, number);
		this.formatted = formatted;
	}

	public SipFormattedUri(String number) {
		super(number, true);
	}

	public SipFormattedUri(Parcel source) {
		super(source);
	}

	/**
	 * Uses the source's own formatted flag as the mode.
	 */
	public static SipFormattedUri fromUri(SipUri uri) {
		return formatUri(uri, uri.formatted);
	}

	public static SipFormattedUri formatUri(SipUri uri, boolean formatted) {
		if (uri instanceof SipFormattedUri) {
			return (SipFormattedUri) uri;
		} else if (formatted) {
			String displayName = uri.displayName;
			if (TextUtils.isEmpty(displayName))
				displayName = uri.user;

			String destination = uri.user.replaceAll(" ", "");
			// A number counts as international when stripping '+' already equals its normalized
			// form for the account's country.
			boolean international = destination.replace("+", "").equals(PhoneNumbers.normalizeNumber(destination, ((AppSettings) VippieApplication.getAccount()).getCountryCode()));

			if (!international) {
				// Fallbacks: the display name starts with '+' and contains the bare destination,
				// or the destination starts with "000".
				international = (displayName.contains(destination) && displayName.startsWith("+") && !destination.contains("+")) || destination.startsWith("000");
			}

			// Non-international numbers are normalized and given a leading '+'.
			if (!international)
				destination = "+" + PhoneNumbers.normalizeNumber(destination, AppSettings.getInstance().getCountryCode());
			// In effect any destination containing '+' or starting with '0' is passed through
			// toDialable.
			if (destination.contains("+") || destination.startsWith("00") || destination.startsWith("0") || destination.startsWith("000"))
				destination = PhoneNumbers.toDialable(destination);

			// A display name starting with "000" makes the raw user part win over all the
			// formatting above.
			destination = !TextUtils.isEmpty(uri.displayName) && uri.displayName.startsWith("000") ? uri.user : destination.replaceAll(" ", "");
			// The destination becomes the name, the display name fills the nickName slot, and
			// domain and number are null.
			return new SipFormattedUri(destination, null, displayName, null, true);
		} else if (uri instanceof Phone) {
			Phone phone = (Phone) uri;
			if (!TextUtils.isEmpty(phone.formattedName)) {
				// formattedName becomes the name and the phone's user part moves to the nickName
				// slot.
				return new SipFormattedUri(phone.formattedName, phone.domain, phone.getUser(), phone.number, phone.formatted);
			} else {
				return new SipFormattedUri(phone, formatted);
			}
		} else {
			return new SipFormattedUri(uri, formatted);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}
}
