package app.attachment.events;

/**
 * Text messages of the one-to-one chat (type 3, subtype 0): sent and confirmed as the chat's own
 * messages.
 */
public class MessageFactory extends GroupChatFactory {
}
