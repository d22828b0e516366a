package app.events.parsers;

import com.jalvatra.sip.SipUri;

import unique.packagename.events.data.EventData;

/**
 * "~[CONF:id]" (the peer received the message id) and "~[READ:id]" (the peer read it). The receipt
 * event carries the id and the status it reports: 2 delivered, 3 read.
 */
public class ReadReceiptDescriptor extends AttachmentDescriptor {

	public static final int STATUS_DELIVERED = 2;
	public static final int STATUS_READ = 3;

	@Override
	public boolean matches(String content, boolean withThumbnails) {
		return ChatContent.startsWith(content, ChatContent.CONF) || ChatContent.startsWith(content, ChatContent.READ);
	}

	@Override
	public String process(EventData data, String content, SipUri from, boolean withThumbnails) {
		data.subtype = 1;
		data.confirmationId = ChatContent.headValue(content);
		data.status = ChatContent.startsWith(content, ChatContent.READ) ? STATUS_READ : STATUS_DELIVERED;
		data.state = EventData.STATE_SENT;
		data.direction = EventData.DIRECTION_INCOMING;
		return null;
	}
}
