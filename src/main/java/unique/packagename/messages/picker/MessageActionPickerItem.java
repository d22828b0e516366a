/*
 * Pairs a MessageActionPickerTypes value with a selected flag and makes the pair Parcelable.
 * writeToParcel writes the type's ordinal, or -1 for a null type, and then the flag as one byte.
 * The Parcel constructor reads the same two fields in the same order, and CREATOR goes through
 * that constructor.
 */
package unique.packagename.messages.picker;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageActionPickerItem implements Parcelable{

	public MessageActionPickerTypes type;
	public boolean selected = false;

	public MessageActionPickerItem(MessageActionPickerTypes type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.type == null ? -1 : this.type.ordinal());
		dest.writeByte(selected ? (byte) 1 : (byte) 0);
	}

	public MessageActionPickerItem(Parcel in) {
		int tmpType = in.readInt();
		// An ordinal only maps back to the same constant while the enum keeps its constant order
		// on both the writing and the reading side.
		this.type = tmpType == -1 ? null : MessageActionPickerTypes.values()[tmpType];
		this.selected = in.readByte() != 0;
	}

	public static final Parcelable.Creator<MessageActionPickerItem> CREATOR = new Parcelable.Creator<MessageActionPickerItem>() {
		@Override
		public MessageActionPickerItem createFromParcel(Parcel source) {
			return new MessageActionPickerItem(source);
		}

		@Override
		public MessageActionPickerItem[] newArray(int size) {
			return new MessageActionPickerItem[size];
		}
	};
}
