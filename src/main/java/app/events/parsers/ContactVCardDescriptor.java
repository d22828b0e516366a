package app.events.parsers;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

/**
 * A shared contact (subtype 5): "~[VCARD]" and {"vcard": vCard text, "name": name, "number": phone
 * number, "avatar": attachment id of the photo}. Fills the columns of ContactVCardEventData.
 */
public class ContactVCardDescriptor extends AttachmentJsonDescriptor {

	public ContactVCardDescriptor() {
		super(5, ChatContent.VCARD);
	}

	@Override
	public void read(EventData data, JSONObject json) {
		data.values.put("data1", json.optString("vcard"));
		data.values.put("data2", json.optString("name"));
		data.values.put("data3", json.optString("number"));
		data.values.put("data4", json.optString("avatar"));
		data.values.put("data5", "");
	}
}
