package app.events.parsers;

import com.jalvatra.sip.SipUri;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;

/**
 * An attachment message: a kind tag followed by a JSON object {"id": attachment id, "name": file
 * name, "mime": MIME type, "size": bytes, "caption": text, "dur": seconds}. Fills the columns of
 * ImageAttachmentEventData.
 */
public class AttachmentJsonDescriptor extends AttachmentDescriptor {

	public final int subtype;
	public final String[] tags;

	public AttachmentJsonDescriptor(int subtype, String... tags) {
		this.subtype = subtype;
		this.tags = tags;
	}

	@Override
	public boolean matches(String content, boolean withThumbnails) {
		for (String tag : tags) {
			if (ChatContent.startsWith(content, tag)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String process(EventData data, String content, SipUri from, boolean withThumbnails) {
		data.subtype = subtype;
		try {
			JSONObject json = new JSONObject(ChatContent.afterHead(content));
			read(data, json);
		} catch (JSONException e) {
			data.values.put("data1", "");
		}
		if (data.direction == EventData.DIRECTION_INCOMING && data.state == EventData.STATE_PENDING) {
			data.state = EventData.STATE_SENT;
		}
		return null;
	}

	/** Reads the fields of the attachment JSON into data. */
	public void read(EventData data, JSONObject json) {
		data.values.put("data1", json.optString("id"));
		data.values.put("data2", "");
		data.values.put("data3", json.optString("name"));
		data.values.put("data4", json.optString("dur"));
		data.values.put("data5", json.optString("caption"));
		data.values.put("data6", json.optString("mime"));
		data.size = json.optLong("size");
	}
}
