package com.jalvatra.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

/**
 * One number of a {@link Contact}, usable as a {@link SipUri}. The user part is the app login the
 * number belongs to, or the number itself when it has none.
 */
public class Phone extends SipUri {
	/**
	 * Parcelable needs this to rebuild instances. It reads them back through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Phone> CREATOR = new Parcelable.Creator<Phone>() {
		@Override
		public Phone createFromParcel(Parcel source) {
			return new Phone(source);
		}

		@Override
		public Phone[] newArray(int size) {
			return new Phone[size];
		}
	};

	/** The app login of this number; null when the number is not an app user's. */
	public String login;
	/** The label text of a custom-labelled number. */
	public String label;
	/** The ContactsContract phone type (TYPE_MOBILE, TYPE_WORK, ...; TYPE_CUSTOM uses label). */
	public int labelType;
	/** The id the app's own data rows keep with the number (their DATA7 column). */
	public String labelId;
	/** The number as the formatter wrote it, when it differs from the stored one. */
	public String formattedName;
	/** The id of the number's row in ContactsContract.Data; -1 when there is none. */
	public long dataId = -1;
	public boolean isPbx;
	public boolean blocked;
	public boolean isFavorite;
	public boolean restricted;

	/**
	 * @param paid true for a number reached through the paid route (not an app user's)
	 */
	public Phone(String number, String login, int labelType, String labelId, boolean paid) {
		super(TextUtils.isEmpty(login) ? number : login, null, null, number);
		this.login = login;
		this.labelType = labelType;
		this.labelId = labelId;
		this.paid = paid;
	}

	public Phone(Parcel in) {
		super(in);
		login = in.readString();
		label = in.readString();
		labelType = in.readInt();
		labelId = in.readString();
		formattedName = in.readString();
		dataId = in.readLong();
		isPbx = in.readInt() != 0;
		blocked = in.readInt() != 0;
		isFavorite = in.readInt() != 0;
		restricted = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(login);
		dest.writeString(label);
		dest.writeInt(labelType);
		dest.writeString(labelId);
		dest.writeString(formattedName);
		dest.writeLong(dataId);
		dest.writeInt(isPbx ? 1 : 0);
		dest.writeInt(blocked ? 1 : 0);
		dest.writeInt(isFavorite ? 1 : 0);
		dest.writeInt(restricted ? 1 : 0);
	}
}
