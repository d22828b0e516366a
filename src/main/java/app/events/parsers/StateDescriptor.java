package app.events.parsers;

import com.jalvatra.sip.SipUri;

import java.util.concurrent.ConcurrentHashMap;

import unique.packagename.events.data.EventData;

/**
 * A state a peer reports in a message "~[NAME:state]" (typing, presence). The last state of each
 * peer is kept in states, under "NAME:peer".
 */
public class StateDescriptor extends AttachmentDescriptor {

	public static final ConcurrentHashMap<String, String> states = new ConcurrentHashMap<>();

	public final String name;
	public final int subtype;

	public StateDescriptor(String name, int subtype) {
		this.name = name;
		this.subtype = subtype;
	}

	/** The last state peer reported under name, or null. */
	public static String getState(String name, String peer) {
		return peer == null ? null : states.get(name + ":" + peer);
	}

	@Override
	public boolean matches(String content, boolean withThumbnails) {
		return ChatContent.startsWith(content, name);
	}

	@Override
	public String process(EventData data, String content, SipUri from, boolean withThumbnails) {
		data.subtype = subtype;
		String state = ChatContent.headValue(content);
		data.values.put("data1", state);
		if (data.number != null) {
			states.put(name + ":" + data.number, state);
		}
		return null;
	}
}
