/*
 * Parcelable SIP address for group chats: the name-only constructor leaves the other three parts
 * null and sets type to "gc", and CREATOR rebuilds instances through the parcel constructor.
 */
package unique.packagename.messages.groupchat;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.sip.SipUri;

public class GcUri extends SipUri implements Parcelable
{
	public GcUri(String username)
	{
		super(username, null, null, null);
		this.type = "gc";
	}

	public GcUri(Parcel source)
	{
		super(source);
	}

	public static final Creator<GcUri> CREATOR = new Creator<GcUri>()
	{
		public GcUri createFromParcel(Parcel source)
		{
			return new GcUri(source);
		}

		public GcUri[] newArray(int size)
		{
			return new GcUri[size];
		}
	};
}
