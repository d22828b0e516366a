package app.core.events.entries;

import app.events.entry.GroupChatNotificationEntry;

/**
 * The row of a group chat notification (every EventsContract.GroupChatNotification.SubType).
 */
public class GroupChatEventEntry extends GroupChatNotificationEntry {
}
