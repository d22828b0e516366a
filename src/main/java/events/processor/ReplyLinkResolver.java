/*
 * Links each event that names a reply target to that target's event. For a batch, it looks the
 * target key up in the same index. When the target is not in the batch, or when a single event is
 * given, it asks the factory registered for the event's type and subtype to query the related
 * event through the content resolver.
 */
package events.processor;

import android.content.Context;
import android.text.TextUtils;

import java.util.TreeMap;

import app.attachment.events.EventFactoryRegistry;
import events.sync2.EventIndex;

import unique.packagename.events.data.EventData;

public class ReplyLinkResolver implements EventProcessor {
    @Override
    public void processBatch(Context context, EventIndex index) {
        TreeMap<String, EventData> byKey = index.byKey;
        for (EventData data : byKey.values()) {
            if (!TextUtils.isEmpty(data.replyToKey)) {
                EventData replyData = byKey.get(data.replyToKey);
                if (replyData != null) {
                    data.replyToEvent = replyData;
                } else {
                    // Target not downloaded in this batch, so fall back to the factory lookup.
                    processEvent(context, data);
                }
            }
        }
    }

    @Override
    public void processEvent(Context context, EventData data) {
        // With no factory for the type and subtype, replyToEvent is left unchanged.
        if (EventFactoryRegistry.getFactory(data.getType(), data.subtype) != null) {
            data.replyToEvent = EventFactoryRegistry.getFactory(data.getType(), data.subtype).queryRelated(context.getContentResolver(), data);
        }
    }
}
