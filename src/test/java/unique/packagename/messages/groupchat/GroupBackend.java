package unique.packagename.messages.groupchat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import app.account.AccountAuthenticator;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;
import backend.BackendServer;
import backend.GroupChats;
import backend.State;
import app.attachment.events.EventFactoryRegistry;
import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;

/**
 * The backend stand-in on loopback for the group chat tests, with the app signed in as one of its
 * accounts (settings and device account, as registration makes them): the app's own server setting
 * points at it, as the region screen sets it.
 */
final class GroupBackend {

	final State state = new State();
	final BackendServer server;

	private GroupBackend(String login, String displayName) throws IOException {
		state.log = line -> System.out.println("[backend] " + line);
		state.createAccount(login, password(login), login, displayName);
		server = new BackendServer(state, 0).start();
		SettingsStore settings = AppSettings.getInstance().settingsStore;
		settings.setString("web_server_url", server.getBaseUrl());
		settings.saveToDefaultPrefs();
		VippieApplication.getDataManager().serverBase = server.getBaseUrl();
		AppSettings account = AppSettings.getInstance();
		account.setUserName(login);
		account.setPassword(password(login));
		account.setDisplayName(displayName);
		account.write();
		AccountAuthenticator.createAccount(RuntimeEnvironment.getApplication(), login, password(login), password(login));
	}

	/** A backend where login is signed in on the app. */
	static GroupBackend signIn(String login, String displayName) throws IOException {
		return new GroupBackend(login, displayName);
	}

	static String password(String login) {
		return "pw-" + login;
	}

	void addAccount(String login, String displayName) {
		state.createAccount(login, password(login), login, displayName);
	}

	/** A group made at the server by owner, with the others already joined. */
	GroupChats.Group group(String subject, String owner, String... joined) {
		synchronized (state) {
			GroupChats.Group group = state.groupChats.create(subject, owner, owner, System.currentTimeMillis());
			for (String login : joined) {
				group.members.put(login, new GroupChats.Member(login, login, GroupChats.JOINED));
			}
			return group;
		}
	}

	GroupChats.Group find(String id) {
		synchronized (state) {
			return state.groupChats.find(Long.parseLong(id));
		}
	}

	void stop() {
		server.stop();
	}

	/** Runs the main looper (the requests run on threads of their own) until condition holds. */
	static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/**
	 * What the events service does with stored events waiting to be sent: each row that matches is
	 * handed to its factory (on a worker thread, as the service runs it). Returns how many there were.
	 */
	static int processEvents(final Context context, String selection, String... args) throws InterruptedException {
		Cursor cursor = context.getContentResolver().query(EventsContract.EventColumns.EVENTS_URI,
				EventsContract.EventColumns.EVENTS_PROJECTION, selection, args, null);
		int count = 0;
		if (cursor == null) {
			return 0;
		}
		try {
			while (cursor.moveToNext()) {
				final IEventFactory factory = EventFactoryRegistry.getFactory(cursor.getInt(6), cursor.getInt(7));
				final EventData data = factory.fromCursor(cursor);
				Thread worker = new Thread(() -> factory.processChanged(context, data));
				worker.start();
				worker.join(15000);
				count++;
			}
		} finally {
			cursor.close();
		}
		return count;
	}
}
