package app.events;

import android.net.Uri;

import unique.packagename.events.EventsContract;

/**
 * The threads table of the events provider. The projection holds the eight base thread columns
 * followed by th_data1..th_data6, in the order ThreadData(Cursor, int) reads them.
 */
public interface ThreadsContract {

	public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract.CONTENT_URI, "threads");

	public static final Uri THREADS_URI = CONTENT_URI;

	public static final Uri GROUP_CHAT_THREADS_URI = Uri.withAppendedPath(CONTENT_URI, "group_chat");

	public static final String[] PROJECTION = new String[] {
			"_id", "th_number", "th_type", "th_name", "th_archive", "th_sync",
			"th_sync_finished", "th_last_modify_date", "th_data1", "th_data2",
			"th_data3", "th_data4", "th_data5", "th_data6" };

	public static final String[] THREADS_PROJECTION = PROJECTION;

	public static final String[] THREAD_PROJECTION = PROJECTION;
}
