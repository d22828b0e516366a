package app.core;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;

import lib.voip.log.AppLog;
import unique.packagename.events.EventsContract;

/**
 * Holds the application's connection to its events database (the provider behind
 * {@link EventsContract#CONTENT_URI}) for the life of the process, and wipes the user's rows when
 * the account is reset.
 */
public class AppDatabaseHolder {

	public static final Uri EVENTS_URI = EventsContract.EventColumns.EVENTS_URI;
	public static final Uri THREADS_URI = Uri.withAppendedPath(EventsContract.CONTENT_URI, "threads");
	public static final Uri THREAD_PARAMS_URI = Uri.withAppendedPath(EventsContract.CONTENT_URI, "thread_params");

	public static Context context;
	public static ContentProviderClient client;

	/**
	 * Acquires the provider once; later calls keep the client already held.
	 */
	public static synchronized void init(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		if (client == null) {
			client = context.getContentResolver().acquireContentProviderClient(EventsContract.CONTENT_URI);
			if (client == null) {
				AppLog.Logger.warn("AppDatabaseHolder: events provider not available");
			}
		}
	}

	public static synchronized void shutdown() {
		if (client != null) {
			client.release();
			client = null;
		}
	}

	/**
	 * Deletes every event, thread and thread parameter of the previous account. Returns the number
	 * of rows removed.
	 */
	public static synchronized int reset() {
		if (context == null) {
			return 0;
		}
		int removed = 0;
		Uri[] tables = new Uri[] {THREAD_PARAMS_URI, THREADS_URI, EVENTS_URI};
		for (Uri table : tables) {
			try {
				if (client != null) {
					removed += client.delete(table, null, null);
				} else {
					removed += context.getContentResolver().delete(table, null, null);
				}
			} catch (Exception e) {
				AppLog.Logger.warn("AppDatabaseHolder reset of " + table + " failed: " + e);
			}
		}
		context.getContentResolver().notifyChange(EventsContract.CONTENT_URI, null);
		return removed;
	}
}
