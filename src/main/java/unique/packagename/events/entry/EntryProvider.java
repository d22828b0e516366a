/*
 * Builds static lookup tables once, at class load, that map event types and subtypes to the
 * EntryItem objects used to render events. Event type 3 uses the chat factories from
 * EventFactoryRegistry keyed by subtype. Type 4 uses the notification factories plus one
 * GroupChatEventEntry per group chat notification subtype, and types 1 and 2 map to fixed call
 * entries. getEntry resolves a single item, getEntries returns the collection for a Type filter,
 * and indexOfEntry gives a position within that filter's ordering.
 */
package unique.packagename.events.entry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.chat.attachment.CallEventEntry;
import app.chat.attachment.CallLogEntryRenderer;
import app.chat.attachment.EntryItem;
import app.core.events.entries.GroupChatEventEntry;
import app.attachment.events.EventFactoryRegistry;

import unique.packagename.events.EventsContract;
import unique.packagename.events.factory.IEventFactory;

public class EntryProvider {

    /**
     * Insertion order follows the registry's iteration order and decides the indexes that
     * indexOfEntry returns.
     */
    public static final LinkedHashMap<Integer, EntryItem> messageEntries = new LinkedHashMap<Integer, EntryItem>();
    public static final List<Integer> messageIds;

    public static final LinkedHashMap<Integer, EntryItem> groupChatEntries;
    public static final List<Integer> groupChatIds;

    public static final LinkedHashMap<Integer, EntryItem> systemEntries;
    public static final List<Integer> defaultIds;

    /**
     * The group order 3, 4, 1, 2 fixes how indexOfEntry lays out positions for ALL; types 1 and 2
     * each count as a single subtype 0.
     */
    public static final LinkedHashMap<Integer, List<Integer>> idGroups;

    public static final List<EntryItem> allEntries;

    public enum Type {
        ALL, MESSAGE, GROUP_CHAT
    }

    static {
        for (Map.Entry entry : EventFactoryRegistry.chatFactories.entrySet()) {
            messageEntries.put((Integer) entry.getKey(), ((IEventFactory) entry.getValue()).getEntry());
        }
        messageIds = new ArrayList<>(messageEntries.keySet());

        groupChatEntries = new LinkedHashMap<Integer, EntryItem>();
        for (Map.Entry entry : EventFactoryRegistry.notificationFactories.entrySet()) {
            groupChatEntries.put((Integer) entry.getKey(), ((IEventFactory) entry.getValue()).getEntry());
        }
        // A subtype already added from the notification factories is replaced here by a
        // GroupChatEventEntry but keeps its first position, since putting an existing key again
        // does not change LinkedHashMap order.
        for (EventsContract.GroupChatNotification.SubType type : EventsContract.GroupChatNotification.SubType.values()) {
            groupChatEntries.put(type.subtype, new GroupChatEventEntry());
        }
        groupChatIds = new ArrayList<>(groupChatEntries.keySet());

        systemEntries = new LinkedHashMap<Integer, EntryItem>();
        systemEntries.put(1, new CallEventEntry());
        systemEntries.put(2, new CallLogEntryRenderer());

        defaultIds = new ArrayList<>();
        defaultIds.add(0);

        idGroups = new LinkedHashMap<Integer, List<Integer>>();
        idGroups.put(3, messageIds);
        idGroups.put(4, groupChatIds);
        idGroups.put(1, defaultIds);
        idGroups.put(2, defaultIds);

        allEntries = new ArrayList<EntryItem>();
        allEntries.addAll(systemEntries.values());
        allEntries.addAll(messageEntries.values());
        allEntries.addAll(groupChatEntries.values());
    }

    /**
     * Types 3 and 4 are looked up by subtype. Any other type ignores subType and uses the event
     * type itself as the key, so anything other than 1 or 2 returns null.
     */
    public static EntryItem getEntry(int eventType, int subType) {
        switch (eventType) {
            case 3:
                return messageEntries.get(subType);
            case 4:
                return groupChatEntries.get(subType);
            default:
                return systemEntries.get(eventType);
        }
    }

    public static Collection<EntryItem> getEntries(Type type) {
        switch (type) {
            case MESSAGE:
                return messageEntries.values();
            case GROUP_CHAT:
                return groupChatEntries.values();
            case ALL:
            default:
                return allEntries;
        }
    }

    /**
     * For MESSAGE and GROUP_CHAT the result is the subtype's position in that list, or -1 if it is
     * absent; eventType is not checked in those cases.
     */
    public static int indexOfEntry(Integer eventType, Integer subType, Type type) {
        switch (type) {
            case MESSAGE:
                return messageIds.indexOf(subType);
            case GROUP_CHAT:
                return groupChatIds.indexOf(subType);
            case ALL:
            default:
                // offset of the group plus position of the subtype within it
                int i = 0;
                for (Map.Entry<Integer, List<Integer>> integerListEntry : idGroups.entrySet()) {
                    if (integerListEntry.getKey().equals(eventType)) {
                        // With 5 message and 4 group chat subtypes, eventType 2 with subType 0
                        // gives 5 + 4 + 1 + 0 = 10; a subtype missing from its group adds -1 to
                        // the offset.
                        return i + integerListEntry.getValue().indexOf(subType);
                    } else {
                        i += integerListEntry.getValue().size();
                    }
                }
                // An event type found in no group yields the total count of all ids.
                return i;
        }
    }

}
