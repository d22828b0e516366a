/*
 * Constants for querying the events content provider. Per-kind URIs are built by appending path
 * segments to one base URI, and column projections serve plain, thread-joined and grouped queries.
 * The nested interfaces extend EventColumns, so each kind inherits the shared URIs, the
 * projections and the BaseColumns names. Several of them add a CONTENT_URI alias for their own
 * path. GroupChatNotification maps numeric notification subtypes to enum constants through a
 * static map that the enum constructor fills.
 */
package unique.packagename.events;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public interface EventsContract {

	/**
	 * Every other URI here derives from this one, for example EVENTS_URI is this plus the segment
	 * events.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.callmama.rcs.db.provider");

	interface EventColumns extends BaseColumns {
		public static final Uri EVENTS_URI = Uri.withAppendedPath(
				CONTENT_URI, "events");
		public static final Uri EVENTS_THREAD_URI = Uri.withAppendedPath(
				CONTENT_URI, "events_thread");

		/**
		 * Nested under EVENTS_URI, so the path is events/events_group_by_date; the by-name URI
		 * follows the same pattern.
		 */
		public static final Uri EVENTS_GROUP_BY_DATE_URI = Uri
				.withAppendedPath(EventColumns.EVENTS_URI,
						"events_group_by_date");

		public static final Uri EVENTS_GROUP_BY_NAME_URI = Uri
				.withAppendedPath(EventColumns.EVENTS_URI,
						"events_group_by_name");

		/**
		 * events._id is qualified with its table because THREAD_PROJECTION also selects
		 * threads._id.
		 */
		public static final String[] EVENTS_PROJECTION = new String[] {
				"events._id", "source_id", "conf_id", "number",
				"display_name", "gc_from", "type", "subtype", "timestamp",
				"date", "mod_timestamp", "process_timestamp", "direction",
				"state", "pay", "sync", "dirty", "priority", "new", "star",
				"deleted", "archived", "error", "flags", "size",
				"transferredBytes", "data_replay", "data1", "data2",
				"data3", "data4", "data5", "data6", "data7" };

		/**
		 * The aggregate form for grouped queries: new, size and transferredBytes are summed,
		 * count(*) is exposed as count and the thread id is renamed th_id. The other columns are
		 * not aggregated, and sum(new) carries no alias.
		 */
		public static final String[] GROUPED_PROJECTION = new String[] {
				"events._id", "source_id", "conf_id", "number",
				"display_name", "gc_from", "type", "subtype", "timestamp",
				"date", "mod_timestamp", "process_timestamp", "direction",
				"state", "pay", "sync", "dirty", "priority",
				"sum(new)", "star", "deleted", "archived", "error", "flags",
				"sum(size) as size", "sum(transferredBytes) as transferredBytes",
				"data_replay", "data1",
				"data2", "data3", "data4", "data5", "data6", "data7",
				"threads._id as th_id", "th_number", "th_type", "th_name",
				"th_archive", "th_sync", "th_sync_finished",
				"th_last_modify_date", "th_data1", "th_data2", "th_data3",
				"th_data4", "th_data5", "th_data6", "count(*) as count" };

		/**
		 * EVENTS_PROJECTION's columns plus the thread columns, with no aggregation.
		 */
		public static final String[] THREAD_PROJECTION = new String[] {
				"events._id", "source_id", "conf_id", "number",
				"display_name", "gc_from", "type", "subtype", "timestamp",
				"date", "mod_timestamp", "process_timestamp", "direction",
				"state", "pay", "sync", "dirty", "priority", "new", "star",
				"deleted", "archived", "error", "flags", "size",
				"transferredBytes", "data_replay", "data1", "data2",
				"data3", "data4", "data5", "data6", "data7", "threads._id",
				"th_number", "th_type", "th_name", "th_archive", "th_sync",
				"th_sync_finished", "th_last_modify_date", "th_data1",
				"th_data2", "th_data3", "th_data4", "th_data5", "th_data6" };

		
	}

	/** The events grouped by thread (one row per peer), see EVENTS_GROUP_BY_NAME_URI. */
	interface EventsGroupByName extends EventColumns {
	}

	/** All events. */
	interface Events extends EventColumns {
		/**
		 * Hides the top-level CONTENT_URI inside this interface, so Events.CONTENT_URI is the
		 * events path rather than the base URI.
		 */
		public static final Uri CONTENT_URI = EVENTS_URI;
	}

	interface CallColumns extends EventColumns {

		/**
		 * The call, voicemail, message, location, image and contact URIs are all direct sub-paths
		 * of EVENTS_URI.
		 */
		public static final Uri CALLS_URI = Uri.withAppendedPath(
				EventColumns.EVENTS_URI, "calls");
		public static final Uri CALL_WITH_VOICEMAILS_URI = Uri
				.withAppendedPath(EventColumns.EVENTS_URI,
						"callWithVoicemails");
		public static final Uri LAST_CALLED_NUMBER_URI = Uri
				.withAppendedPath(EventColumns.EVENTS_URI,
						"lastCalledNumber");

	}

	interface VoicemailColumns extends EventColumns {

		public static final Uri VOICEMAILS_URI = Uri.withAppendedPath(
				EventColumns.EVENTS_URI, "voicemails");
	}

	interface MessageColumns extends EventColumns {

		public static final Uri MESSAGES_URI = Uri.withAppendedPath(
				EventColumns.EVENTS_URI, "messages");
	}

	interface LocationColumns extends EventColumns {

		public static final Uri LOCATION_URI = Uri.withAppendedPath(
				EventColumns.EVENTS_URI, "location");
	}

	interface ImageColumns extends EventColumns {

		public static final Uri IMAGE_URI = Uri.withAppendedPath(
				EventColumns.EVENTS_URI, "image");
	}

	/**
	 * Extending ImageColumns also brings in IMAGE_URI, but VIDEO_URI itself sits directly under
	 * EVENTS_URI, not under image; AudioColumns is built the same way.
	 */
	public interface VideoColumns extends ImageColumns {

		public static final Uri VIDEO_URI = Uri.withAppendedPath(
				EventColumns.EVENTS_URI, "video");
	}

	public interface AudioColumns extends ImageColumns {

		public static final Uri AUDIO_URI = Uri.withAppendedPath(
				EventColumns.EVENTS_URI, "audio");
	}

	public interface ContactVcardColumns extends EventColumns {
		public static final Uri CONTACT_VCARD_URI = Uri
				.withAppendedPath(EventColumns.EVENTS_URI, "contact_vcard");
	}

	/** Chat messages (type 3). */
	interface Messages extends MessageColumns {
		/**
		 * Same alias pattern as Events: Messages.CONTENT_URI means the messages path.
		 */
		public static final Uri CONTENT_URI = MESSAGES_URI;
	}

	public interface GroupChatColumns extends MessageColumns {
		public static final Uri GROUP_CHAT_URI = Uri.withAppendedPath(
				EventColumns.EVENTS_URI, "groupchat");
		public static final Uri GROUP_CHAT_THREAD_URI = Uri
				.withAppendedPath(EventColumns.EVENTS_URI,
						"groupchat_thread");
	}

	/** Group chat events (type 4). */
	public interface GroupChats extends GroupChatColumns {
		/**
		 * GroupChats.CONTENT_URI likewise means the groupchat path.
		 */
		public static final Uri CONTENT_URI = GROUP_CHAT_URI;
	}

	public interface GroupChatNotification extends GroupChatColumns {
		public enum SubType {
			/**
			 * Each constant carries its numeric subtype code, and the codes run consecutively from
			 * 0x29 to 0x35.
			 */
			NEW_GROUP(0x29), LEAVE_GROUP(0x2A), DEL_MEMBER(0x2B), SUBJECT_CHANGE(
					0x2C), PHOTO_CHANGE(0x2D), ADD_MEMBER(0x2E), DEL_GROUP(
					0x2F), JOIN_GROUP(0x30), ADD_ADMINS(0x31), DEL_ADMINS(
					0x32), DEL_YOU(0x33), VIDEO_CHANGE(0x34), FAKE(0x35);

			public int subtype;

			private SubType(int subtype) {
				this.subtype = subtype;
				// Each constant registers itself under its code as the enum initializes, which is
				// what makes fromSubtype work.
				SUBTYPE_MAP.put(subtype, this);
			}

			/**
			 * Reverse lookup of a code; HashMap.get returns null for a code with no constant or
			 * for a null argument.
			 */
			public static SubType fromSubtype(Integer subtype) {
				return SUBTYPE_MAP.get(subtype);
			}
		};

		/**
		 * Code-to-constant map filled only by the enum constructor. The interface field's
		 * reference is final, but the map's contents stay mutable.
		 */
		static HashMap<Integer, SubType> SUBTYPE_MAP = new HashMap<Integer, SubType>();

		public static final Uri GC_NOTIFICATION_URI = Uri
				.withAppendedPath(
						EventColumns.EVENTS_URI,
						"gcnotification");
	}
}
