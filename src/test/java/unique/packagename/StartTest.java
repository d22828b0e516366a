package unique.packagename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import app.account.AccountAuthenticator;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;
import backend.BackendServer;
import backend.BackendSipRegistrar;
import backend.State;
import unique.packagename.registration.WelcomeActivity;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;
import util.StringUtils;

/**
 * The app's start, as Android runs it: the Application class and the launcher that the manifest names, with the
 * backend stand-in on loopback (the app's own "web_server_url" setting points at it) and the SIP stand-in's
 * registrar answering from the backend's accounts. Each test prints the screen it reached and draws it to
 * target/start/&lt;Activity&gt;.png (directory: -Dstart.png.dir); -Dstart.log=true prints the app's log too.
 * - startWithoutAccount: the launcher asks the account manager for an account of the app's type; the authenticator
 *   service declared in the manifest answers with the registration screen.
 * - startWithAccount: an account made as registration makes it (settings, then AccountAuthenticator.createAccount);
 *   the launcher checks it, runs the first contacts sync, starts the events sync and opens the tabs screen, which
 *   asks the backend for the version check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowSystemAccountManager.class)
public class StartTest {

	private static final long ROUTE_TIMEOUT_MS = 20000;

	private final List<String> backendLog = Collections.synchronizedList(new ArrayList<>());
	private BackendServer backend;
	private BackendSipRegistrar registrar;

	@Before
	public void startBackend() throws Exception {
		if (Boolean.getBoolean("start.log")) {
			ShadowLog.stream = System.out;
		}
		installProviders(RuntimeEnvironment.getApplication());

		State state = new State();
		state.log = line -> {
			backendLog.add(line);
			System.out.println("[backend] " + line);
		};
		backend = new BackendServer(state, 0).start();
		registrar = new BackendSipRegistrar(state);
		PJSIPWrapper.setRegistrar(registrar);

		// the app's own server setting, saved and applied to the running URL builder as the region screen does
		SettingsStore settings = AppSettings.getInstance().settingsStore;
		settings.setString("web_server_url", backend.getBaseUrl());
		settings.saveToDefaultPrefs();
		VippieApplication.getDataManager().serverBase = backend.getBaseUrl();
	}

	@After
	public void stopBackend() {
		PJSIPWrapper.setRegistrar(null);
		if (backend != null) {
			backend.stop();
		}
	}

	@Test
	public void startWithoutAccount() throws Exception {
		Activity reached = boot();

		assertEquals(WelcomeActivity.class, reached.getClass());
		assertFalse(reached.isFinishing());
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(0, AccountManager.get(app).getAccountsByType(app.getString(com.callmama.rcs.R.string.account_type)).length);
	}

	@Test
	public void startWithAccount() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String login = "447700900123";
		String password = "s3cret-pass";
		backend.getState().createAccount(login, password, login, "Ann Example");
		// what registration stores before it makes the account
		AppSettings settings = AppSettings.getInstance();
		settings.setUserName(login);
		settings.setPassword(password);
		settings.setDisplayName("Ann Example");
		settings.write();
		AccountAuthenticator.createAccount(app, login, password, password);

		Activity reached = boot();

		assertEquals(TabsFragmentActivity.class, reached.getClass());
		assertFalse(reached.isFinishing());
		Account account = AccountAuthenticator.getAccount(app);
		AccountManager accounts = AccountManager.get(app);
		// the first contacts sync ran to its end, and the events sync was started
		assertEquals("true", accounts.getUserData(account, "com.callmama.rcs.CONTACTS_FINISHED_SYNC"));
		assertEquals("true", accounts.getUserData(account, "com.callmama.rcs.EVENTS_SYNC_CUSTOM"));
		assertEquals("false", accounts.getUserData(account, "firstRun"));
		assertTrue(events.sync.EventsSyncService.started);
		assertTrue(events.sync.ConnectivitySyncService.started);
		assertTrue(events.sync2.EventsSyncService.started);
		assertTrue(VippieApplication.isAppRunning());

		// the tabs screen asks the backend for the version check
		assertTrue("no version check reached the backend: " + backendLog,
				waitFor(() -> backendLog.stream().anyMatch(line -> line.contains("/hello.ashx")), 10000));
		System.out.println("SIP registrations answered by the backend so far: " + registrar.registrations());
	}

	/**
	 * Checks that the manifest's Application ran its onCreate to the end, starts the manifest's launcher, follows
	 * the route to the first screen it opens, opens that screen as Android would and draws it.
	 */
	private Activity boot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertApplicationStarted(app);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("the manifest declares no launcher", launch);
		Class<? extends Activity> launcher = activityClass(launch.getComponent());
		System.out.println("Start: application " + app.getClass().getName() + ", launcher " + launcher.getName());
		Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

		Intent next = waitForStartedActivity(app, main);
		// the screen must be declared in the manifest, as Android would require
		app.getPackageManager().getActivityInfo(next.getComponent(), 0);
		assertTrue("the launcher did not hand over", main.isFinishing());

		Activity reached = Robolectric.buildActivity(activityClass(next.getComponent()), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Start reached: " + reached.getClass().getName());
		writePng(reached);
		return reached;
	}

	/**
	 * Android creates every content provider of the manifest when the app's process starts (FirebaseInitProvider
	 * starts FirebaseApp that way); Robolectric creates a provider only when its authority is first used, so the
	 * harness creates them here, as the system would.
	 */
	@SuppressWarnings("unchecked")
	static void installProviders(Application app) throws Exception {
		ProviderInfo[] providers = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
		if (providers == null) {
			return;
		}
		for (ProviderInfo provider : providers) {
			Class<? extends ContentProvider> type = (Class<? extends ContentProvider>) Class.forName(provider.name);
			Robolectric.buildContentProvider(type).create(provider);
		}
	}

	private static void assertApplicationStarted(Application app) {
		assertTrue("the Application is not the manifest's: " + app.getClass(), app instanceof VippieApplication);
		assertTrue(VippieApplication.initialized);
		assertNotNull(VippieApplication.getReregisterScheduler());
		assertNotNull(VippieApplication.dataStore);
		assertTrue(AppImageLoader.getInstance().isInited());
		assertNotNull(VippieApplication.getAnalyticsTracker());
		assertNotNull(VippieApplication.getSipHandler());
		assertNotNull(StringUtils.getContextHolder());
		assertNotNull(StringUtils.getContactRepository());
	}

	/** Runs the main looper (the launcher works on threads of its own too) until an activity is started. */
	private static Intent waitForStartedActivity(Application app, Activity from) throws InterruptedException {
		long deadline = System.currentTimeMillis() + ROUTE_TIMEOUT_MS;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			if (System.currentTimeMillis() > deadline) {
				fail(from.getClass().getSimpleName() + " opened no screen in " + ROUTE_TIMEOUT_MS + " ms (finishing: "
						+ from.isFinishing() + ")");
			}
			Thread.sleep(20);
		}
	}

	private static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs)
			throws InterruptedException {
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

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(ComponentName component) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(component.getClassName());
	}

	private static void writePng(Activity activity) throws IOException {
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("start.png.dir", "target/start"));
		dir.mkdirs();
		File out = new File(dir, activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Start screen drawn to: " + out.getAbsolutePath());
	}
}
