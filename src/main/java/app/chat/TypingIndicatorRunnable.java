/*
 * Sends a group chat typing indicator: one XML document with typing_state start or stop and the
 * group id, delivered to each member of the activity's thread. The body goes out with content type
 * "info/typing+xml" to a SIP URI built from each member id.
 */
package app.chat;

import com.jalvatra.sip.SipUri;

import app.contact.service.SipService;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.GroupChatActivity;

public class TypingIndicatorRunnable implements Runnable {
	public final GroupChatActivity activity;
	public final boolean typing;

	public TypingIndicatorRunnable(GroupChatActivity activity, boolean typing) {
		this.activity = activity;
		this.typing = typing;
	}

	@Override
	public void run() {
		String typingXml;
		// Only the typing_state value differs between the two documents; the group id is inserted
		// as is.
		if (typing) {
			typingXml = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>start</typing_state><group_id>%s</group_id></info>",
							activity.groupId);
		} else {
			typingXml = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>stop</typing_state><group_id>%s</group_id></info>",
							activity.groupId);
		}

		// One message per member, so a group of five members produces five sends of the same body.
		for (GroupChatMemberData e : activity.thread.getMembers()) {
			// Only the member id is given; the other SipUri parts are left null.
			SipUri to = new SipUri(e.getMemberId(), null, null, null);
			SipService.registerAccount(typingXml, to, "info/typing+xml", null);
		}
	}
}
