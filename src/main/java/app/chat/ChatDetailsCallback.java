/*
 * Acts as the renderer callback given to an attachment processor, and only stores the messages
 * fragment it was made for.
 */
package app.chat;

import app.attachment.processors.AttachmentProcessor;

public class ChatDetailsCallback implements AttachmentProcessor.RendererCallback {
	public final BaseMessagesFragment fragment;

	public ChatDetailsCallback(BaseMessagesFragment fragment) {
		this.fragment = fragment;
	}
}
