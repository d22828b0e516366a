package unique.packagename.messages.threads;

import android.net.Uri;

import unique.packagename.events.EventsContract;

/**
 * Which events of one chat a list shows: the files (subtype 6) or the messages carrying a link
 * (data2 the link), of a single chat or of a group chat. The selection takes the chat's number
 * as its one argument.
 */
public enum EventTypeFilter {

	FILE_ATTACHMENTS_FREE_CHAT(EventsContract.MessageColumns.MESSAGES_URI, "number=? AND subtype=6", false),
	LINK_ATTACHMENTS_FREE_CHAT(EventsContract.MessageColumns.MESSAGES_URI,
			"number=? AND subtype=0 AND data2 LIKE 'http%'", true),
	FILE_ATTACHMENTS_GROUP_CHAT(EventsContract.GroupChatColumns.GROUP_CHAT_URI, "number=? AND subtype=6", false),
	LINK_ATTACHMENTS_GROUP_CHAT(EventsContract.GroupChatColumns.GROUP_CHAT_URI,
			"number=? AND subtype=0 AND data2 LIKE 'http%'", true);

	public final Uri uri;
	public final String selection;
	public final boolean links;

	EventTypeFilter(Uri uri, String selection, boolean links) {
		this.uri = uri;
		this.selection = selection;
		this.links = links;
	}
}
