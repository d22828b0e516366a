package events.dispatch.bus;

import org.greenrobot.eventbus.EventBus;

/**
 * The application's event bus: what is posted here reaches the @Subscribe methods of the registered
 * screens (see EventBus).
 */
public class EventDispatcher {

	private static final EventDispatcher instance = new EventDispatcher();

	public final EventBus bus = EventBus.getDefault();

	public static EventDispatcher getInstance() {
		return instance;
	}

	public void post(Object event) {
		bus.post(event);
	}
}
