package n.a.attachment;

import unique.packagename.attachement.Progress;
import unique.packagename.events.data.EventData;

/**
 * Helper for creating Progress objects
 */
public class AttachmentProgressFactory extends Progress
{

	public AttachmentProgressFactory(long id, int eventType, int eventSubtype, String eventGUID, boolean isOutgoing, String contentUrl)
	{
		super(id, eventType, eventSubtype, eventGUID, !isOutgoing, contentUrl);

	}

	/**
	 * Builds a FAILED progress from the event's own fields, with the event's name; only the
	 * state and size type are set beyond those.
	 */
	public static AttachmentProgressFactory createFailedProgress(AttachmentSizeType type, EventData event,
																 String contentUrl)
	{
		AttachmentProgressFactory p = new AttachmentProgressFactory(event.rowId, event.getType(), event.subtype, event.confirmationId, event.isOutgoing(),
				event.name);
		p.state = State.FAILED;
		p.sizeType = type;
		return p;
	}

	/**
	 * Marks the upload complete: percent is 100 and totalBytes is the uploaded size. The event
	 * must be non-null.
	 */
	public static AttachmentProgressFactory createSuccessfulProgress(AttachmentSizeType type, EventData event, long size)
	{
		AttachmentProgressFactory p = new AttachmentProgressFactory(event.rowId, event.getType(), event.subtype, event.confirmationId, event.isOutgoing(),
				event.name);
		p.totalBytes = size;
		p.percent = 100;
		p.state = State.SUCCESSFUL;
		p.sizeType = type;
		return p;
	}
}
