package app.events.parsers;

import com.jalvatra.sip.SipUri;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

/**
 * Recognises one kind of event content and fills an event from it. The content comes either from a
 * SIP message (process) or from an event of the server's history (the JSON object of /ch.ashx getList,
 * whose "c" holds the same text a SIP message carries, then attach).
 */
public abstract class AttachmentDescriptor {

	/** True when the SIP message text content is of this kind. */
	public abstract boolean matches(String content, boolean withThumbnails);

	/** True when the history event json is of this kind. */
	public boolean matches(JSONObject json, boolean withThumbnails) {
		return matches(json.optString("c"), withThumbnails);
	}

	/**
	 * Fills data from content. Returns what is left of content for a second descriptor (an
	 * attachment inside a message), or null when nothing is left.
	 */
	public abstract String process(EventData data, String content, SipUri from, boolean withThumbnails);

	/** Fills data from the content of a history event. */
	public String attach(EventData data, String content, SipUri from, boolean withThumbnails) {
		return process(data, content, from, withThumbnails);
	}
}
