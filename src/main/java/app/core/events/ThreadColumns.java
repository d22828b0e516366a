package app.core.events;

import android.net.Uri;

import unique.packagename.events.EventsContract;

/**
 * The thread_params table of the events provider: one row per thread parameter (for group chats,
 * one per member). The projection follows the order ThreadParamData(Cursor, int) reads.
 */
public interface ThreadColumns {

	public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract.CONTENT_URI, "thread_params");

	public static final String[] PROJECTION = new String[] {
			"_id", "thread_id", "mime_type", "th_pa_data1", "th_pa_data2",
			"th_pa_data3", "th_pa_data4", "th_pa_data5", "th_pa_data6" };
}
