package app.events.send.text;

import com.jalvatra.sip.SipUri;

import org.json.JSONArray;
import org.json.JSONObject;

import app.places.LocationJson;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LocationEventData;

/**
 * Puts the text an event carries into it before it is stored and sent: the payload goes to data6 (a
 * shared location's Base64 marker list, see LocationJson, of which the first marker also fills the
 * location columns); rawText sends it without the id and kind tags.
 */
public class EventTextSender {

	public void send(EventData event, String text, SipUri to, boolean rawText) {
		event.values.put("data6", text);
		event.rawText = rawText;
		if (to != null) {
			event.number = to.getUser();
		}
		if (event instanceof LocationEventData) {
			readLocation((LocationEventData) event, text);
		}
	}

	/** Fills the location columns from the first marker of the payload. */
	public static void readLocation(LocationEventData event, String payload) {
		JSONArray markers = LocationJson.decode(payload);
		if (markers == null || markers.length() == 0) {
			return;
		}
		JSONObject first = markers.optJSONObject(0);
		if (first == null) {
			return;
		}
		String title = first.optString(LocationJson.KEY_PLACE_NAME, first.optString(LocationJson.KEY_TITLE));
		event.setLocation(first.optDouble(LocationJson.KEY_LATITUDE), first.optDouble(LocationJson.KEY_LONGITUDE),
				(float) first.optDouble(LocationJson.KEY_ZOOM, 15), title);
		// the chat row shows data7 and data5: the chosen place's name and address, none without a place
		event.values.put("data7", first.optString(LocationJson.KEY_PLACE_NAME));
		event.values.put("data5", first.optString(LocationJson.KEY_PLACE_ADDRESS));
	}
}
