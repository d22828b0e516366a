package app.events.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;

/**
 * Calls of the history ("t" 1): "c" is the duration in seconds, "st" 0 answered, 1 missed, 2
 * rejected, "v" 1 for a video call.
 */
public class CallDescriptor implements EventParser {

	@Override
	public boolean canParse(JSONObject json, boolean withThumbnails) {
		return json.optInt("t") == EventData.TYPE_CALL;
	}

	@Override
	public EventData parse(JSONObject json, boolean withThumbnails) throws JSONException {
		EventData data = new CallEventData();
		GroupChatDescriptor.readHistory(data, json);
		data.values.put("data1", json.optString("c"));
		data.values.put("data2", json.optString("v"));
		data.thread = new ThreadData(data, data.name);
		return data;
	}
}
