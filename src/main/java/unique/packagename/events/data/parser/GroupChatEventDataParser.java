package unique.packagename.events.data.parser;

import org.json.JSONException;
import org.json.JSONObject;

import app.events.parsers.EventParser;
import app.events.parsers.GroupChatDescriptor;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.ThreadData;

/**
 * Group chat notifications of the history ("t" 4, "st" one of
 * EventsContract.GroupChatNotification.SubType): "c" is the text (the new subject...), "gm" the
 * members concerned, "gn" the group's subject.
 */
public class GroupChatEventDataParser implements EventParser {

	@Override
	public boolean canParse(JSONObject json, boolean withThumbnails) {
		return json.optInt("t") == EventData.TYPE_GROUP_CHAT
				&& EventsContract.GroupChatNotification.SubType.fromSubtype(json.optInt("st")) != null;
	}

	@Override
	public EventData parse(JSONObject json, boolean withThumbnails) throws JSONException {
		EventData data = new GroupChatNotificationEventData();
		GroupChatDescriptor.readHistory(data, json);
		data.values.put("data1", json.optString("c"));
		if (json.has("gm")) {
			data.values.put("data2", json.get("gm").toString());
		}
		data.values.put("data3", json.optString("g"));
		String subject = json.optString("gn", null);
		data.thread = new ThreadData(data, subject, subject, null, json);
		return data;
	}
}
