package unique.packagename.registration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;
import backend.BackendServer;
import backend.State;
import unique.packagename.VippieApplication;

/**
 * What the registration tests share: the backend stand-in on loopback, reached through the app's own
 * "web_server_url" setting; the app's start (the manifest's launcher) followed to the screen it opens;
 * waiting for the app's worker threads while the main looper runs; the codes that the stand-in "sends"
 * (to its log).
 */
public final class RegistrationFlow {

	public final List<String> backendLog = Collections.synchronizedList(new ArrayList<>());
	public BackendServer backend;

	public void startBackend() throws IOException {
		State state = new State();
		state.log = line -> {
			backendLog.add(line);
			System.out.println("[backend] " + line);
		};
		backend = new BackendServer(state, 0).start();
		SettingsStore settings = AppSettings.getInstance().settingsStore;
		settings.setString("web_server_url", backend.getBaseUrl());
		settings.saveToDefaultPrefs();
		VippieApplication.getDataManager().serverBase = backend.getBaseUrl();
	}

	public void stopBackend() {
		if (backend != null) {
			backend.stop();
		}
	}

	public State state() {
		return backend.getState();
	}

	/** Starts the manifest's launcher and returns the screen it hands over to, set up as Android would. */
	public Activity boot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("the manifest declares no launcher", launch);
		Activity main = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
		return follow(main);
	}

	/** The activity that from has started (waited for), set up as Android would start it. */
	public Activity follow(Activity from) throws Exception {
		Intent next = nextStarted(from);
		// declared in the manifest, as Android requires
		RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(next.getComponent(), 0);
		Activity reached = Robolectric.buildActivity(activityClass(next), next).setup().get();
		idle();
		return reached;
	}

	/** The next intent started from the app, waited for while the main looper runs. */
	public Intent nextStarted(Activity from) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null && from != null) {
				next = shadowOf(from).getNextStartedActivity();
			}
			if (next != null) {
				return next;
			}
			if (System.currentTimeMillis() > deadline) {
				fail((from == null ? "the app" : from.getClass().getSimpleName()) + " started no activity");
			}
			Thread.sleep(20);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until condition holds; false after timeoutMs. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			idle();
			Thread.sleep(20);
		}
		return true;
	}

	/**
	 * Like waitFor, but the main looper's clock also moves on, 100 ms a round: for delayed messages and
	 * animations.
	 */
	public static boolean waitForAdvancing(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return true;
	}

	/** The last code the stand-in "sent" to +number (by SMS or call), from its log; null if none. */
	public String lastCodeSentTo(String number) {
		Pattern pattern = Pattern.compile("to \\+" + number + "\\b.*verification code is (\\d+)");
		String code = null;
		synchronized (backendLog) {
			for (String line : backendLog) {
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					code = matcher.group(1);
				}
			}
		}
		return code;
	}

	public boolean logHas(String text) {
		synchronized (backendLog) {
			for (String line : backendLog) {
				if (line.contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}
}
