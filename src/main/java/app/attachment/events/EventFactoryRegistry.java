/*
 * Fills, once in a static initializer, the shared tables that map event type and subtype numbers
 * to factory instances, plus ordered lists of factories and parsers. getFactory picks a table by
 * type: chat and notification events are looked up by subtype, every other type by its type
 * number. The maps are LinkedHashMaps, so iteration follows insertion order, and the lists reuse
 * the instances already placed in the maps.
 */
package app.attachment.events;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import app.events.parsers.CallDescriptor;
import app.events.parsers.CallParserDescriptor;
import app.events.parsers.EventParser;
import app.events.parsers.GroupChatDescriptor;
import app.events.parsers.GroupChatParserDescriptor;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.parser.GroupChatEventDataParser;
import unique.packagename.events.factory.IEventFactory;

public class EventFactoryRegistry {
	
	/**
	 * Holds different instances from typeFactories, even for the shared keys 3 and 4.
	 */
	public final static LinkedHashMap<Integer, AttachmentEventFactory> subtypeFactories = new LinkedHashMap<Integer, AttachmentEventFactory>();
	
	public final static LinkedHashMap<Integer, IEventFactory> typeFactories = new LinkedHashMap<Integer, IEventFactory>();
	
	/**
	 * Resolver for chat items
	 */
	public final static LinkedHashMap<Integer, IEventFactory> chatFactories = new LinkedHashMap<Integer, IEventFactory>();

	/**
	 * Resolver for notification items
	 */
	public final static LinkedHashMap<Integer, IEventFactory> notificationFactories = new LinkedHashMap<Integer, IEventFactory>();
	
	public final static List<IEventFactory> primaryFactories = new LinkedList<>();
	
	public final static List<IEventFactory> secondaryFactories = new LinkedList<>();
	
	public final static List<EventParser> primaryParsers = new LinkedList<>();
	
	public final static List<EventParser> secondaryParsers = new LinkedList<>();
	
	static {
		subtypeFactories.put(3, new GroupChatFactory());
        subtypeFactories.put(4, new GroupChatEventFactory());
        
        typeFactories.put(1, new CallEventFactory());
        typeFactories.put(3, new GroupChatFactory());
        typeFactories.put(2, new CallParserFactory());
        typeFactories.put(4, new GroupChatEventFactory());
        
        chatFactories.put(0, new MessageFactory());
        chatFactories.put(1, new ReadReceiptFactory());
        chatFactories.put(7, new TypingFactory());
        chatFactories.put(2, new ImageEventFactory());
        chatFactories.put(4, new AudioEventFactory());
        chatFactories.put(3, new PresenceFactory());
        chatFactories.put(5, new ContactVCardFactory());
        chatFactories.put(6, new FileEventFactory());

        
        // Every notification subtype first gets a GroupChatEventFactory; the explicit puts that
        // follow replace any subtype numbered 0 to 7, so for example a subtype of 2 ends up with
        // ImageEventFactory. Moving this loop below them would reverse that.
        for (EventsContract.GroupChatNotification.SubType st : EventsContract.GroupChatNotification.SubType.values()) {
            notificationFactories.put(st.subtype, new GroupChatEventFactory());
        }
        notificationFactories.put(0, new GroupChatEventFactory());
        notificationFactories.put(1, new ReadReceiptFactory());
        notificationFactories.put(2, new ImageEventFactory());
        notificationFactories.put(4, new AudioEventFactory());
        notificationFactories.put(7, new TypingFactory());
        notificationFactories.put(3, new PresenceFactory());
        notificationFactories.put(5, new ContactVCardFactory());
        notificationFactories.put(6, new FileEventFactory());
        
        // These lists take their entries from the maps, so they must be filled after the maps;
        // primaryFactories holds the same objects as typeFactories keys 4 then 3.
        primaryFactories.add(typeFactories.get(4));
        primaryFactories.add(typeFactories.get(3));
        
        // The MessageFactory at chat key 0 is left out of this list, and the order here is keys 1,
        // 2, 4, 3, 5, 6, 7.
        secondaryFactories.add(	chatFactories.get(1));

        secondaryFactories.add(	chatFactories.get(2));

        secondaryFactories.add( chatFactories.get(4));

        secondaryFactories.add( chatFactories.get(3));
        secondaryFactories.add( chatFactories.get(5));
        secondaryFactories.add( chatFactories.get(6));
        secondaryFactories.add( chatFactories.get(7));
        
        primaryParsers.add(new GroupChatParserDescriptor());
        primaryParsers.add(new GroupChatEventDataParser());
        primaryParsers.add(new GroupChatDescriptor());
        
        secondaryParsers.add(	new CallDescriptor());
        secondaryParsers.add(	new CallParserDescriptor());
	}
	
	
	/**
	 * Resolve the factory for an event type; chat (3) and notification (4) events are resolved by subtype
	 * @param type
	 * @param subtype
	 * @return the matching factory or null
	 */
	public static IEventFactory getFactory(int type, int subtype) {
		// For example getFactory(3, 5) returns the ContactVCardFactory and getFactory(1, 9)
		// returns the CallEventFactory, ignoring the subtype; unknown keys give null from the map.
		// The type 3 and 4 entries in typeFactories are never reached here.
		switch (type) {
			case 4: {
                return notificationFactories.get(subtype);
			}
			case 3: {
				return chatFactories.get(subtype);
			}
			default: {
				return typeFactories.get(type);
			}
		}
	}

}
