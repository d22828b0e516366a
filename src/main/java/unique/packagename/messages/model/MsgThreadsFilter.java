/*
 * Eight thread filter constants with no fields or behaviour attached.
 */
package unique.packagename.messages.model;

public enum MsgThreadsFilter {
    ALL, FREE, PAY, MESSAGES_ALL, MESSAGES_FREE, MESSAGES_PAY, GROUP_CHAT, RECENT
}
