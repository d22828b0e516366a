package app.events.parsers;

/**
 * Images and videos (subtype 2): a kind tag and the attachment JSON (see AttachmentJsonDescriptor).
 */
public class ImageDescriptor extends AttachmentJsonDescriptor {

	public ImageDescriptor() {
		super(2, ChatContent.IMAGE, ChatContent.VIDEO);
	}
}
