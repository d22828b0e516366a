package app.core.cleanup;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import lib.voip.log.AppLog;
import unique.packagename.events.EventsContract;

/**
 * Removes rows of the events provider that nothing can show or sync any more: one-to-one message
 * threads (type 3) that have no event left and no change waiting for upload, and thread
 * parameters whose thread is gone. Group chat threads (type 4) are kept even when empty, since
 * they carry the group itself.
 * <p>
 * The work runs on one background thread. A request that arrives while another one is still
 * queued is folded into it.
 */
public class EventCleanupHelper {

	public static final Uri THREADS_URI = Uri.withAppendedPath(EventsContract.CONTENT_URI, "threads");
	public static final Uri THREAD_PARAMS_URI = Uri.withAppendedPath(EventsContract.CONTENT_URI, "thread_params");

	public static final ExecutorService executor = Executors.newSingleThreadExecutor();
	public static final AtomicBoolean queued = new AtomicBoolean(false);

	public static void cleanup(Context context) {
		if (context == null) {
			return;
		}
		Context appContext = context.getApplicationContext();
		final Context target = appContext != null ? appContext : context;
		if (!queued.compareAndSet(false, true)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				queued.set(false);
				removeStaleRows(target.getContentResolver());
			}
		});
	}

	/**
	 * Returns the number of rows removed from both tables.
	 */
	public static int removeStaleRows(ContentResolver resolver) {
		int removed = 0;
		try {
			removed += resolver.delete(THREADS_URI,
					"th_type=? AND (th_sync IS NULL OR th_sync=0) AND NOT EXISTS "
							+ "(SELECT 1 FROM events WHERE events.number=threads.th_number AND events.type=threads.th_type)",
					new String[] {"3"});
			removed += resolver.delete(THREAD_PARAMS_URI,
					"thread_id NOT IN (SELECT _id FROM threads)", null);
			if (removed > 0) {
				AppLog.Logger.debug("EventCleanupHelper removed rows: " + removed);
			}
		} catch (Exception e) {
			AppLog.Logger.warn("EventCleanupHelper cleanup failed: " + e);
		}
		return removed;
	}
}
