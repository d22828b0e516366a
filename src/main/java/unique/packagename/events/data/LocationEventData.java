package unique.packagename.events.data;

import android.database.Cursor;

import com.jalvatra.sip.SipUri;

import app.events.parsers.ChatContent;

/**
 * A shared location: a chat event (type 3, subtype 1, as the chat's locations map and the chat
 * options count them) whose columns hold data1 the longitude, data2 the latitude (as
 * LocationEventEntry reads them), data3 the map zoom, data4 the place title, data6 the marker list
 * sent (the Base64 payload of LocationJson), data7 and data5 the chosen place's name and address.
 */
public class LocationEventData extends MessageEventData {

	public static final int SUBTYPE = 1;

	public LocationEventData() {
		super();
	}

	public LocationEventData(Cursor cursor) {
		super(cursor);
	}

	public LocationEventData(EventData other) {
		super(other);
	}

	/** An outgoing location to uri at time timestamp with the given flags. */
	public LocationEventData(SipUri uri, long timestamp, int flags) {
		this(uri.getUser(), timestamp, flags);
		this.name = uri.displayName;
	}

	/** An outgoing location to number at time timestamp with the given flags. */
	public LocationEventData(String number, long timestamp, int flags) {
		super();
		this.subtype = SUBTYPE;
		this.number = number;
		this.timestamp = timestamp;
		this.flags = flags;
		this.direction = DIRECTION_OUTGOING;
	}

	public LocationEventData setLocation(double latitude, double longitude, float zoom, String title) {
		values.put("data1", Double.toString(longitude));
		values.put("data2", Double.toString(latitude));
		values.put("data3", Float.toString(zoom));
		values.put("data4", title);
		return this;
	}

	@Override
	public String getMetadata() {
		return ChatContent.tag(ChatContent.LOCATION);
	}

	@Override
	public String getBody() {
		return getValue("data6");
	}

	@Override
	public String getContent() {
		return getTitle();
	}

	public double getLatitude() {
		return parse(getValue("data2"));
	}

	public double getLongitude() {
		return parse(getValue("data1"));
	}

	public String getTitle() {
		return getValue("data4");
	}

	private static double parse(String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
