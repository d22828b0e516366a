package unique.packagename.events.data;

import android.database.Cursor;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

/**
 * A one-to-one chat text message: type 3, subtype 0, the text in data1.
 */
public class MessageEventData extends EventData {

	public static final int SUBTYPE = 0;

	public MessageEventData() {
		super(TYPE_CHAT, SUBTYPE);
	}

	public MessageEventData(Cursor cursor) {
		super(cursor);
	}

	public MessageEventData(EventData other) {
		super(other);
	}

	/** A new outgoing message to the peer (or group) uri. */
	public static MessageEventData create(SipUri uri, String text) {
		MessageEventData data = create(uri.getUser(), text);
		data.name = uri.displayName;
		return data;
	}

	/** A new outgoing message to the peer uri, named after contact when there is one. */
	public static MessageEventData create(SipUri uri, String text, Contact contact) {
		MessageEventData data = create(uri, text);
		if (contact != null && contact.displayName != null) {
			data.name = contact.displayName;
		}
		return data;
	}

	/** A new outgoing message to number, waiting to be sent. */
	public static MessageEventData create(String number, String text) {
		MessageEventData data = new MessageEventData();
		data.number = number;
		data.direction = DIRECTION_OUTGOING;
		data.state = STATE_PENDING;
		data.timestamp = System.currentTimeMillis();
		data.values.put("data1", text);
		return data;
	}

	/** A received message from number. */
	public static MessageEventData fromText(String number, String text) {
		MessageEventData data = create(number, text);
		data.direction = DIRECTION_INCOMING;
		data.state = STATE_SENT;
		data.isNew = 1;
		return data;
	}

	public String getText() {
		return getValue("data1");
	}
}
