package app.attachment.events;

import app.events.parsers.StateDescriptor;

/**
 * The presence state (online, away, busy, offline) of the peer (subtype 3, "~[PRESENCE:state]").
 */
public class PresenceFactory extends StateFactory {

	public final static StateDescriptor stateDescriptor = new StateDescriptor("PRESENCE", 3);

	public PresenceFactory() {
		super(3, stateDescriptor);
	}
}
