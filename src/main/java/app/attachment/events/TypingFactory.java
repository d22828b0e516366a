package app.attachment.events;

import app.events.parsers.StateDescriptor;

/**
 * The typing state (1 typing, 0 stopped) of the peer (subtype 7, "~[TYPING:state]").
 */
public class TypingFactory extends StateFactory {

	public final static StateDescriptor stateDescriptor = new StateDescriptor("TYPING", 7);

	public TypingFactory() {
		super(7, stateDescriptor);
	}
}
