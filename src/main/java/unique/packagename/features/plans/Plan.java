/*
 * A plan record that can be passed between Android components as a Parcel. writeToParcel and the
 * Parcel constructor must handle fields in the same order, which differs from the order the fields
 * are declared in. The order is: id, name, address, category, the two coordinates, the enabled,
 * featured and recommended flags, sortOrder, description, imageUrl, and then the tags. Any change
 * to one side has to be mirrored on the other.
 */
package unique.packagename.features.plans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Plan implements Parcelable {

	public Plan(Parcel source) {

		this.id = source.readInt();
		this.name = source.readString();
		this.address = source.readString();
		this.category = source.readInt();
		this.latitude = source.readDouble();
		this.longitude = source.readDouble();

		// Each boolean is stored as one byte, and any non-zero byte reads back as true.
		this.enabled = source.readByte() != 0;
		this.featured = source.readByte() != 0;
		this.recommended = source.readByte() != 0;

		this.sortOrder = source.readInt();
		this.description = source.readString();
		this.imageUrl = source.readString();

		// A marker byte of 1 means a tag list follows. Any other value restores null, so a null
		// list stays distinct from an empty one.
		if (source.readByte() == 1) {
			tags = new ArrayList<String>();
			source.readList(tags, String.class.getClassLoader());
		} else {
			tags = null;
		}
	}

	/**
	 * Android looks up this static CREATOR to rebuild a Plan, or an array of Plans, from a Parcel.
	 */
	public static final Parcelable.Creator<Plan> CREATOR = new Parcelable.Creator<Plan>() {
		public Plan createFromParcel(Parcel in) {
			return new Plan(in);
		}

		public Plan[] newArray(int size) {
			return new Plan[size];
		}
	};

	public Plan() {
		super();
		tags = null;
	}

	public int id;
	public String name;
	public String address;
	public int category;
	public double latitude;
	public double longitude;
	public boolean enabled;
	public boolean recommended;
	public int sortOrder;
	public String description;
	public boolean featured;
	public ArrayList<String> tags;
	public String imageUrl;

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeInt(category);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeByte((byte) (enabled ? 1 : 0));
		dest.writeByte((byte) (featured ? 1 : 0));
		dest.writeByte((byte) (recommended ? 1 : 0));
		dest.writeInt(sortOrder);
		dest.writeString(description);
		dest.writeString(imageUrl);
		if (tags == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(tags);
        }
	}

}
