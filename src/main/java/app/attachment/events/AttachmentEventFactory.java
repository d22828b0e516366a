/*
 * Declares the attachment operations that the factories in this package call through
 * getAttachmentFactory; callers here treat a fetch result of 200 as success.
 */
package app.attachment.events;

import android.content.Context;

import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;

/**
 *
 * Contract which allows polymorphism to apply
 *
 */

public interface AttachmentEventFactory extends IEventFactory {

    int fetchAttachment(Context context, String filePath, String messageId);

    void showAttachment(EventData attachment, Context context);

    String saveAttachment(Context context, String messageId,
                          String folder,  String extension, String filePath, EventData attachement);
}
