package unique.packagename.home;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import app.account.AccountAuthenticator;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;
import backend.BackendServer;
import backend.BackendSipRegistrar;
import backend.State;
import events.sync2.EventsSyncAdapter;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsActivity;

/**
 * What the home tests share: the backend stand-in on loopback (the app's "web_server_url" setting points at it, as
 * the region screen sets it), the SIP stand-in's registrar answering from its accounts, and a signed-in account made
 * the way registration makes it.
 */
public final class HomeFixture {

	public static final String LOGIN = "447700900321";
	public static final String PASSWORD = "home-pass-1";

	public final List<String> backendLog = Collections.synchronizedList(new ArrayList<>());
	public final State state = new State();
	public BackendServer backend;
	public BackendSipRegistrar registrar;

	public HomeFixture start() throws IOException {
		// as on a device, unbinding a service does not report it disconnected (the SIP stack unbinds on teardown
		// and tears down again when told of a disconnection)
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		state.log = line -> {
			backendLog.add(line);
			System.out.println("[backend] " + line);
		};
		backend = new BackendServer(state, 0).start();
		registrar = new BackendSipRegistrar(state);
		PJSIPWrapper.setRegistrar(registrar);
		SettingsStore settings = AppSettings.getInstance().settingsStore;
		settings.setString("web_server_url", backend.getBaseUrl());
		// the web top-up and bonus pages, served by the same stand-in
		settings.setString("topup_page_url", backend.getBaseUrl() + "VUP/topup?l=login&ct=currency");
		settings.setString("bonus_page_url", backend.getBaseUrl() + "VUP/");
		settings.saveToDefaultPrefs();
		VippieApplication.getDataManager().serverBase = backend.getBaseUrl();
		return this;
	}

	/** The account on the backend and on the device, signed in. */
	public HomeFixture signIn() {
		Application app = RuntimeEnvironment.getApplication();
		state.createAccount(LOGIN, PASSWORD, LOGIN, "Home Tester");
		AppSettings settings = AppSettings.getInstance();
		settings.setUserName(LOGIN);
		settings.setPassword(PASSWORD);
		settings.setDisplayName("Home Tester");
		settings.write();
		AccountAuthenticator.createAccount(app, LOGIN, PASSWORD, PASSWORD);
		return this;
	}

	public void stop() {
		PJSIPWrapper.setRegistrar(null);
		if (backend != null) {
			backend.stop();
		}
	}

	public boolean logged(String text) {
		synchronized (backendLog) {
			for (String line : backendLog) {
				if (line.contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the main looper until condition holds; false after timeoutMs. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return true;
	}

	/** The next activity started from the app, waiting up to timeoutMs. */
	public static Intent nextStartedActivity(long timeoutMs) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("no activity started in " + timeoutMs + " ms");
			}
			Thread.sleep(20);
		}
	}

	/** Clicks the settings list's header that opens the given screen, as a user does; the intent it starts. */
	public static Intent openFromSettings(Class<?> screen) throws InterruptedException {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (PreferenceActivity.Header header : settings.headers) {
			if (header.intent != null && screen.getName().equals(header.intent.getComponent().getClassName())) {
				settings.onHeaderClick(header, settings.headers.indexOf(header));
				return nextStartedActivity(5000);
			}
		}
		throw new AssertionError("no settings header opens " + screen.getName());
	}

	/** Runs the events sync (/ch.ashx) for the signed-in account, as Android's sync manager runs its adapter. */
	public static void syncEvents() {
		Application app = RuntimeEnvironment.getApplication();
		new EventsSyncAdapter(app, true).onPerformSync(AccountAuthenticator.getAccount(app), new Bundle(),
				"com.callmama.rcs.db.provider", null, new SyncResult());
	}
}
