package app.events.parsers;

import com.jalvatra.sip.SipUri;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.thread.ThreadData;

/**
 * Group chat messages (event type 4): the group chat server delivers them over SIP as
 * "~[GC:groupId:from]" followed by the message as in a one-to-one chat, and lists them in the
 * history with "t" 4 (notifications, "st" 0x29 and up, are GroupChatEventDataParser's).
 */
public class GroupChatParserDescriptor extends AttachmentDescriptor implements EventParser {

	@Override
	public boolean matches(String content, boolean withThumbnails) {
		return ChatContent.startsWith(content, ChatContent.GROUP);
	}

	@Override
	public String process(EventData data, String content, SipUri from, boolean withThumbnails) {
		String value = ChatContent.headValue(content);
		int colon = value.indexOf(':');
		data.type = EventData.TYPE_GROUP_CHAT;
		data.number = colon < 0 ? value : value.substring(0, colon);
		data.gcFrom = colon < 0 ? (from != null ? from.getUser() : null) : value.substring(colon + 1);
		return GroupChatDescriptor.readBody(data, ChatContent.afterHead(content));
	}

	@Override
	public boolean canParse(JSONObject json, boolean withThumbnails) {
		return json.optInt("t") == EventData.TYPE_GROUP_CHAT
				&& EventsContract.GroupChatNotification.SubType.fromSubtype(json.optInt("st")) == null;
	}

	@Override
	public EventData parse(JSONObject json, boolean withThumbnails) throws JSONException {
		EventData data = new GroupChatEventData();
		GroupChatDescriptor.readHistory(data, json);
		String rest = GroupChatDescriptor.readBody(data, json.optString("c"));
		if (rest != null) {
			data.values.put("data1", rest);
		}
		data.thread = new ThreadData(data, json.optString("gn", null), json.optString("gn", null), null, json);
		return data;
	}
}
