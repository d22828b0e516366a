package app.events.parsers;

/**
 * Audio attachments and voice notes (subtype 4): a kind tag and the attachment JSON (see AttachmentJsonDescriptor).
 */
public class AudioAttachmentDescriptor extends AttachmentJsonDescriptor {

	public AudioAttachmentDescriptor() {
		super(4, ChatContent.AUDIO);
	}
}
