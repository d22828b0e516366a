/*
 * Holds a static, process-wide list of event processors, seeded with a reply-link resolver.
 */
package events.processor;

import java.util.LinkedList;
import java.util.List;

public class EventProcessors {
    public static final List<EventProcessor> processors = new LinkedList<>();

    static {
        processors.add(new ReplyLinkResolver());
    }
}
