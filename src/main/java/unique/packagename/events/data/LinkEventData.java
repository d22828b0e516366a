package unique.packagename.events.data;

import android.database.Cursor;

import com.jalvatra.sip.SipUri;

/**
 * A chat message that carries a link: the text (with the link) in data1, the link in data2.
 */
public class LinkEventData extends MessageEventData {

	public LinkEventData() {
		super();
	}

	public LinkEventData(Cursor cursor) {
		super(cursor);
	}

	public LinkEventData(EventData other) {
		super(other);
	}

	public static LinkEventData create(String number, String text, String link) {
		LinkEventData data = new LinkEventData(MessageEventData.create(number, text));
		data.values.put("data2", link);
		return data;
	}

	/** A new outgoing message with the text message, whose first link goes to data2. */
	public static LinkEventData create(SipUri uri, String message) {
		java.util.regex.Matcher matcher = app.core.messages.NewContactsRepository.linkPattern.matcher(message);
		LinkEventData data = create(uri.getUser(), message, matcher.find() ? matcher.group() : "");
		data.name = uri.displayName;
		return data;
	}

	public static LinkEventData fromLink(String number, String text, String link) {
		LinkEventData data = new LinkEventData(MessageEventData.fromText(number, text));
		data.values.put("data2", link);
		return data;
	}

	public String getLink() {
		return getValue("data2");
	}
}
