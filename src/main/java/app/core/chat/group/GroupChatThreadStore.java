package app.core.chat.group;

import android.content.Context;
import android.database.Cursor;

import java.util.concurrent.ConcurrentHashMap;

import app.events.ThreadsContract;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;

/**
 * The group chat threads the app knows, keyed by group number: kept in memory once loaded or put,
 * and saved to the events provider (the thread row and one row per member).
 */
public class GroupChatThreadStore {

	public static volatile GroupChatThreadStore instance;

	public final ConcurrentHashMap<String, GroupChatThreadData> threads = new ConcurrentHashMap<>();

	public static GroupChatThreadStore getInstance() {
		if (instance == null) {
			synchronized (GroupChatThreadStore.class) {
				if (instance == null) {
					instance = new GroupChatThreadStore();
				}
			}
		}
		return instance;
	}

	/**
	 * The thread in memory, else the stored one; null when the group is unknown.
	 */
	public GroupChatThreadData get(Context context, String number) {
		if (number == null) {
			return null;
		}
		GroupChatThreadData thread = threads.get(number);
		if (thread == null) {
			thread = queryThread(context, number);
			if (thread != null) {
				threads.put(number, thread);
			}
		}
		return thread;
	}

	/**
	 * Same as get; the screens that show a group use this name.
	 */
	public GroupChatThreadData loadThread(Context context, String number) {
		GroupChatThreadData thread = get(context, number);
		return thread != null ? thread : new GroupChatThreadData(number);
	}

	public ThreadData findThread(Context context, String number) {
		return get(context, number);
	}

	/**
	 * The thread as the provider holds it, read afresh: an empty thread of that number when none is
	 * stored, so its members can be compared with the ones being saved.
	 */
	public GroupChatThreadData getThread(Context context, String number) {
		GroupChatThreadData thread = queryThread(context, number);
		return thread != null ? thread : new GroupChatThreadData(number);
	}

	/**
	 * Keeps the thread in memory and saves it with its members.
	 */
	public void put(Context context, String number, GroupChatThreadData thread) {
		threads.put(number, thread);
		thread.type = 4;
		thread.syncWithProvider(context, number, 4, false);
	}

	public void remove(Context context, String number) {
		GroupChatThreadData thread = threads.remove(number);
		if (thread == null) {
			thread = queryThread(context, number);
		}
		if (thread != null) {
			thread.syncWithProvider(context, number, 4, true);
		}
	}

	/**
	 * Reads the thread row joined with its member rows (one row per member).
	 */
	public final GroupChatThreadData queryThread(Context context, String number) {
		Cursor cursor = context.getContentResolver().query(ThreadsContract.GROUP_CHAT_THREADS_URI, null,
				"th_number=?", new String[] { number }, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			GroupChatThreadData thread = new GroupChatThreadData(cursor);
			if (thread.membersMap == null) {
				thread.membersMap = new ConcurrentHashMap<>();
			}
			return thread;
		} finally {
			cursor.close();
		}
	}
}
