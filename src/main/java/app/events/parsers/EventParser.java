package app.events.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;

/**
 * Reads one kind of event from the JSON objects of the server's history (/ch.ashx getList).
 */
public interface EventParser {

	boolean canParse(JSONObject json, boolean withThumbnails);

	EventData parse(JSONObject json, boolean withThumbnails) throws JSONException;
}
