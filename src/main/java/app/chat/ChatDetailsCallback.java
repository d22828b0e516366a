package app.chat;

import app.core.events.message.renderer.AttachmentProcessor;

public class ChatDetailsCallback implements AttachmentProcessor.RendererCallback {
	public final BaseMessagesFragment fragment;

	public ChatDetailsCallback(BaseMessagesFragment fragment) {
		this.fragment = fragment;
	}
}
