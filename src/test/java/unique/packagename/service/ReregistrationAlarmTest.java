package unique.packagename.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import app.settings.callbacks.AppSettings;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.VippieApplication;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.home.HomeFixture;

/**
 * The re-registration alarm: a registration the SIP server fails (503) sets the alarm of the Application's
 * RegistrationScheduler 5 s ahead; when it goes off, the scheduler's receiver registers again. A move to another
 * network reaches the Application's connectivity receiver, which registers anew. (A class of its own: the
 * scheduler is made once per process, with the first Application's alarm manager.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class ReregistrationAlarmTest {

	private HomeFixture fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void registersAgainAfterTheAlarmAndOnANetworkChange() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a start after the first one (the balanced server kept); the SIP server is down for the first REGISTER
		AppSettings.getInstance().settingsStore.setString("settings_key_sip_server", "127.0.0.1");
		AtomicInteger registers = new AtomicInteger();
		PJSIPWrapper.setRegistrar(new PJSIPWrapper.Registrar() {
			@Override
			public int register(String registrarUri, String user, String password) {
				return registers.incrementAndGet() == 1 ? 503 : fixture.registrar.register(registrarUri, user, password);
			}

			@Override
			public void message(String from, String to, String text, String mimeType, String confId) {
				fixture.registrar.message(from, to, text, mimeType, confId);
			}
		});
		VippieApplication.setAppRunning(true);
		long before = System.currentTimeMillis();
		VippieApplication.triggerRegister();

		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertTrue("no re-registration alarm after 503", HomeFixture.waitFor(() -> alarms.peekNextScheduledAlarm() != null, 15000));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals("n.a.t0.s", shadowOf(alarm.operation).getSavedIntent().getAction());
		assertEquals(1, registers.get());
		assertTrue(alarm.triggerAtTime >= before + 5000);

		// the alarm goes off: the scheduler's receiver registers again
		alarm.operation.send();
		assertTrue("no SIP registration after the alarm: " + fixture.backendLog,
				HomeFixture.waitFor(() -> fixture.registrar.registrations().contains(HomeFixture.LOGIN + " 200"), 15000));
		assertEquals(2, registers.get());

		// the registration's own follow-ups run out
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		HomeFixture.waitFor(() -> false, 2000);
		int settled = registers.get();

		// the phone moves from wifi to mobile data: the Application's connectivity receiver registers anew 6 s later
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue("no SIP registration after the network change: " + fixture.backendLog,
				HomeFixture.waitFor(() -> registers.get() > settled, 15000));
		assertTrue(fixture.registrar.registrations().stream().allMatch(line -> line.equals(HomeFixture.LOGIN + " 200")));
	}
}
