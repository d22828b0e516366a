/*
 * Implements ChatListener for a messages fragment, holding a reference to it and declaring nothing
 * beyond the constructor.
 */
package app.chat;

import app.core.chat.listener.ChatListener;

public class ChatCallbacks implements ChatListener {

	public final BaseMessagesFragment fragment;

	public ChatCallbacks(BaseMessagesFragment fragment) {
		super();
		this.fragment = fragment;
	}

}
