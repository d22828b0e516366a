package app.events.parsers;

import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

import org.json.JSONException;
import org.json.JSONObject;

import app.events.send.text.EventTextSender;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.thread.ThreadData;

/**
 * The one-to-one chat (event type 3): recognises its SIP messages (anything that is not a group chat
 * message) and its history events ("t" 3), and fills the message: its id, the key it replies to,
 * its text. What follows a kind tag is left for the attachment descriptors.
 */
public class GroupChatDescriptor extends AttachmentDescriptor implements EventParser {

	@Override
	public boolean matches(String content, boolean withThumbnails) {
		return content != null && !ChatContent.startsWith(content, ChatContent.GROUP);
	}

	@Override
	public String process(EventData data, String content, SipUri from, boolean withThumbnails) {
		if (from != null) {
			data.number = from.getUser();
			if (TextUtils.isEmpty(data.name)) {
				data.name = from.displayName;
			}
		}
		return readBody(data, content);
	}

	/**
	 * Reads the id and reply tags into data. A text body goes to data1 and null is returned; a body
	 * that starts with another tag (a receipt, an attachment) is returned.
	 */
	public static String readBody(EventData data, String content) {
		String rest = content;
		if (ChatContent.startsWith(rest, ChatContent.ID)) {
			data.confirmationId = ChatContent.headValue(rest);
			rest = ChatContent.afterHead(rest);
		}
		if (ChatContent.startsWith(rest, ChatContent.REPLY)) {
			data.replyToKey = ChatContent.headValue(rest);
			rest = ChatContent.afterHead(rest);
		}
		if (ChatContent.startsWith(rest, ChatContent.LOCATION)) {
			// a shared location is a message of its own: its payload fills the location columns, and in the
			// one-to-one chat it is stored under the subtype of a sent one (a group's keeps its group subtype)
			LocationEventData location = new LocationEventData(data);
			String payload = ChatContent.afterHead(rest);
			location.values.put("data6", payload);
			EventTextSender.readLocation(location, payload);
			data.values = location.values;
			if (data.type == EventData.TYPE_CHAT) {
				data.subtype = LocationEventData.SUBTYPE;
			}
			return null;
		}
		if (ChatContent.headTag(rest) != null) {
			return rest;
		}
		data.values.put("data1", rest);
		return null;
	}

	@Override
	public boolean canParse(JSONObject json, boolean withThumbnails) {
		return json.optInt("t") == EventData.TYPE_CHAT;
	}

	@Override
	public EventData parse(JSONObject json, boolean withThumbnails) throws JSONException {
		EventData data = new MessageEventData();
		readHistory(data, json);
		String rest = readBody(data, json.optString("c"));
		if (rest != null) {
			// an attachment: isComplete() is false while data1 holds its tag, the secondary
			// factories complete it
			data.values.put("data1", rest);
		}
		data.thread = new ThreadData(data, data.name, null, null, json);
		return data;
	}

	/** The fields every history event has. */
	public static void readHistory(EventData data, JSONObject json) throws JSONException {
		data.id = json.getInt("id");
		data.type = json.optInt("t", data.type);
		data.subtype = json.optInt("st", data.subtype);
		data.number = json.optString("n");
		data.name = json.optString("dn", null);
		data.direction = json.optInt("d");
		data.timestamp = json.optLong("ts");
		data.confirmationId = json.optString("cid", null);
		data.replyToKey = json.optString("rt", null);
		data.gcFrom = json.optString("g", null);
		data.isNew = json.optInt("new");
		data.syncStatus = json.optInt("del");
		data.starred = json.optInt("star");
		data.status = json.optInt("s");
		data.state = EventData.STATE_SENT;
		data.readStatus = json.optInt("rd");
		data.pay = json.optInt("pay");
		if (json.has("d1")) {
			data.values.put("data1", json.optString("d1"));
		}
	}
}
