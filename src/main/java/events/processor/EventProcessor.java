/*
 * Contract for a step that enriches events, either a whole indexed batch or one event at a time.
 */
package events.processor;

import android.content.Context;

import events.sync2.EventIndex;

import unique.packagename.events.data.EventData;

public interface EventProcessor {

    void processBatch(Context context,EventIndex index);

    void processEvent(Context context, EventData data);
}
