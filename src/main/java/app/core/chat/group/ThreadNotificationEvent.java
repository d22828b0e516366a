package app.core.chat.group;

/**
 * Posted on the event bus (EventDispatcher) when the notifications of a thread are turned on or off.
 */
public class ThreadNotificationEvent {

	/** The thread's number. */
	public final String number;

	public ThreadNotificationEvent(String number) {
		this.number = number;
	}
}
