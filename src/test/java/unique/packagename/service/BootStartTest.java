package unique.packagename.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import app.settings.callbacks.AppSettings;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.VippieApplication;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.home.HomeFixture;

/**
 * Boot start as the manifest declares it: BOOT_COMPLETED reaches ServiceAutoStarter, which sets a wake-up alarm
 * 3 s ahead; the alarm's broadcast reaches ServiceAutoStarterHelper, which registers the signed-in account with
 * the SIP stand-in's registrar (answered from the backend's accounts) and arms the Application's connectivity
 * receiver, which re-registers on network changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class BootStartTest {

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
	public void bootRegistersAfterTheAlarm() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		List<BroadcastReceiver> bootReceivers = shadowOf(app).getReceiversForIntent(boot);
		assertEquals(1, bootReceivers.size());
		assertTrue(bootReceivers.get(0) instanceof ServiceAutoStarter);

		// the SIP account as registration leaves it
		AppSettings settings = AppSettings.getInstance();
		settings.settingsStore.setString("settings_key_sip_server", "127.0.0.1");
		settings.settingsStore.setString("settings_key_sip_port", "5060");
		settings.settingsStore.saveToDefaultPrefs();
		VippieApplication.unregisterConnectionReceiver();

		long before = System.currentTimeMillis();
		bootReceivers.get(0).onReceive(app, boot);

		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull("no alarm set", alarm);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 3000);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.callmama.rcs.startDialer", fired.getAction());

		// the alarm goes off
		List<BroadcastReceiver> helpers = shadowOf(app).getReceiversForIntent(fired);
		assertEquals(1, helpers.size());
		helpers.get(0).onReceive(app, fired);

		// registration was asked for, and connectivity changes now re-register
		assertNotNull(VippieApplication.connectionReceiver);
		List<BroadcastReceiver> connectivity = shadowOf(app).getReceiversForIntent(
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(connectivity.contains(VippieApplication.connectionReceiver));
		assertTrue("no SIP registration after boot: " + fixture.backendLog,
				HomeFixture.waitFor(() -> fixture.registrar.registrations().contains(HomeFixture.LOGIN + " 200"), 15000));
	}
}
