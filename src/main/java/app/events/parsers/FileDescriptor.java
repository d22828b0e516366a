package app.events.parsers;

/**
 * Files (subtype 6): a kind tag and the attachment JSON (see AttachmentJsonDescriptor).
 */
public class FileDescriptor extends AttachmentJsonDescriptor {

	public FileDescriptor() {
		super(6, ChatContent.FILE);
	}
}
