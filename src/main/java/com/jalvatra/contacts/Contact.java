package com.jalvatra.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An address-book contact with its numbers and the app's own data about it. The contact
 * repository fills it; a contact built here for a bare number has id -1.
 */
public class Contact implements Parcelable {
	/**
	 * Parcelable needs this to rebuild instances. It reads them back through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel source) {
			return new Contact(source);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	/** ContactsContract.Contacts id; -1 for a contact that is not stored. */
	public long id = -1;
	public long rawContactId = -1;
	public String lookupKey;
	/** The name as stored in the address book. */
	public String name;
	/** The name shown for the contact. */
	public String displayName;
	public List<Phone> phones = new ArrayList<Phone>();
	/** Raw contact ids this contact is aggregated with. */
	public List<Long> groupIds = new ArrayList<Long>();
	public boolean favorite;
	/** The app's own raw contact is joined into the contact: the contact uses the app. */
	public boolean group;
	/** The address-book photo (Contacts.PHOTO_URI). */
	public String photoUri;
	/** The address-book thumbnail (Contacts.PHOTO_THUMBNAIL_URI). */
	public String thumbnailUri;
	/** The key of the contact's avatar on the server. */
	public String avatarKey;
	public String avatarUrl;
	/** The local file of the contact's video avatar. */
	public String videoPath;
	public String videoPreviewUrl;
	public Settings settings = new Settings();
	public Details details = new Details();

	/**
	 * What the user set for this contact.
	 */
	public static class Settings {
		public boolean blocked;
		/** Messages to the contact are sent as unicode SMS. */
		public boolean unicode;
	}

	/**
	 * What the server tells about this contact.
	 */
	public static class Details {
		/** Messages go to the contact directly and are saved as such. */
		public boolean direct;
		/** The contact's card may not be shared. */
		public boolean restricted;
	}

	public Contact() {
	}

	public Contact(Parcel in) {
		id = in.readLong();
		rawContactId = in.readLong();
		lookupKey = in.readString();
		name = in.readString();
		displayName = in.readString();
		in.readTypedList(phones, Phone.CREATOR);
		int groupCount = in.readInt();
		for (int i = 0; i < groupCount; i++)
			groupIds.add(in.readLong());
		favorite = in.readInt() != 0;
		group = in.readInt() != 0;
		photoUri = in.readString();
		thumbnailUri = in.readString();
		avatarKey = in.readString();
		avatarUrl = in.readString();
		videoPath = in.readString();
		videoPreviewUrl = in.readString();
		settings.blocked = in.readInt() != 0;
		settings.unicode = in.readInt() != 0;
		details.direct = in.readInt() != 0;
		details.restricted = in.readInt() != 0;
	}

	/**
	 * The primary number: the one marked favorite (super-primary), else the first; null without
	 * numbers.
	 */
	public Phone getPhone() {
		for (Phone phone : phones) {
			if (phone.isFavorite)
				return phone;
		}
		return phones.isEmpty() ? null : phones.get(0);
	}

	/**
	 * The number to reach the contact as an app user (free calls and messages): the primary number
	 * when it is one, else the first such number; null when the contact has none.
	 */
	public Phone getSipUri() {
		Phone primary = getPhone();
		if (primary != null && !primary.paid)
			return primary;
		for (Phone phone : phones) {
			if (!phone.paid)
				return phone;
		}
		return null;
	}

	/**
	 * The number to reach the contact through the paid route: the primary number when it is one,
	 * else the first such number; null when every number is an app user's.
	 */
	public Phone getAlternateSipUri() {
		Phone primary = getPhone();
		if (primary != null && primary.paid)
			return primary;
		for (Phone phone : phones) {
			if (phone.paid)
				return phone;
		}
		return null;
	}

	/**
	 * The app user's number when there is one, else the primary number.
	 */
	public Phone getDefaultSipUri() {
		Phone phone = getSipUri();
		return phone != null ? phone : getPhone();
	}

	public boolean isGroup() {
		return group;
	}

	/**
	 * The photo, or the thumbnail when there is no full-size photo.
	 */
	public String getPhotoUri() {
		return TextUtils.isEmpty(photoUri) ? thumbnailUri : photoUri;
	}

	public String getAvatarThumbnailUri() {
		return thumbnailUri;
	}

	public Settings getSettings() {
		return settings;
	}

	public Details getDetails() {
		return details;
	}

	@Override
	public String toString() {
		return "Contact{id=" + id + ", displayName=" + displayName + ", phones=" + phones + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(rawContactId);
		dest.writeString(lookupKey);
		dest.writeString(name);
		dest.writeString(displayName);
		dest.writeTypedList(phones);
		dest.writeInt(groupIds.size());
		for (Long groupId : groupIds)
			dest.writeLong(groupId);
		dest.writeInt(favorite ? 1 : 0);
		dest.writeInt(group ? 1 : 0);
		dest.writeString(photoUri);
		dest.writeString(thumbnailUri);
		dest.writeString(avatarKey);
		dest.writeString(avatarUrl);
		dest.writeString(videoPath);
		dest.writeString(videoPreviewUrl);
		dest.writeInt(settings.blocked ? 1 : 0);
		dest.writeInt(settings.unicode ? 1 : 0);
		dest.writeInt(details.direct ? 1 : 0);
		dest.writeInt(details.restricted ? 1 : 0);
	}
}
