package app.events.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.VoicemailEventData;
import unique.packagename.events.data.thread.ThreadData;

/**
 * Voicemails of the history ("t" 2): "dur" its length in seconds, "c" the number of the message in the
 * voicemail box.
 */
public class CallParserDescriptor implements EventParser {

	@Override
	public boolean canParse(JSONObject json, boolean withThumbnails) {
		return json.optInt("t") == EventData.TYPE_VOICEMAIL;
	}

	@Override
	public EventData parse(JSONObject json, boolean withThumbnails) throws JSONException {
		EventData data = new VoicemailEventData();
		GroupChatDescriptor.readHistory(data, json);
		data.values.put("data1", json.optString("dur"));
		data.values.put("data2", json.optString("c"));
		data.thread = new ThreadData(data, data.name);
		return data;
	}
}
