/*
 * Indexes downloaded events in two sorted maps, by numeric id and by key; a later event with the
 * same id or key replaces the earlier one.
 */
package events.sync2;

import java.util.TreeMap;

import unique.packagename.events.data.EventData;

public class EventIndex {
    public TreeMap<Integer, EventData> byId = new TreeMap<Integer, EventData>();
    public TreeMap<String, EventData> byKey = new TreeMap<String, EventData>();

    public void add(EventData data) {
        byId.put(data.id, data);
        byKey.put(data.getKey(), data);
    }

}
