package app.core.chat.listener;

/**
 * The callbacks a chat screen (BaseMessagesFragment) hands to the views and tasks it starts, so that
 * they reach the screen without holding it by its class.
 */
public interface ChatListener {
}
