package unique.packagename.service.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.google.firebase.messaging.RemoteMessage;

import app.core.features.policies.PoliciesTable;
import app.settings.callbacks.AppSettings;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.calling.CallActivity;
import unique.packagename.features.policies.Policy;
import unique.packagename.home.HomeFixture;

/**
 * Push messages as Firebase hands them to the app's messaging service (the service runs as declared in the
 * manifest; the messages are given to it as the Firebase transport would).
 * - a new token is uploaded to /pn.ashx and remembered as uploaded;
 * - an incoming-call push (SDK 28+) posts the call notification; its accept button's receiver opens the
 *   incoming-call screen; a missed-call push for the same call takes the notification away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class PushMessagesTest {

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
	public void newTokenIsUploaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

		service.onNewToken("fcm-token-1");

		assertTrue("the token did not reach /pn.ashx: " + fixture.backendLog, HomeFixture.waitFor(
				() -> fixture.logged("push token of " + HomeFixture.LOGIN + " stored"), 10000));
		assertTrue(HomeFixture.waitFor(() -> app.getSharedPreferences("UploadTokenPreference", 0)
				.getBoolean("IsUploaded", false), 5000));
		assertEquals("fcm-token-1",
				AppSettings.getInstance().settingsStore.settings.get("settings_key_push_reg_id").value);
	}

	@Test
	public void incomingCallPushRingsAndAcceptOpensCallScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

		service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example")
				.addData("key", "ic")
				.addData("cl", "447700900999")
				.addData("cdn", "Bob Caller")
				.addData("ci", "call-1")
				.build());

		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("call", posted.get(0).category);
		int id = MyFirebaseMessagingService.notificationIdCounter;
		assertNotNull(shadowOf(notifications).getNotification(id));

		// the notification's accept button
		Intent accept = new Intent(app, MyFirebaseMessagingService.IncomingPushCallAccepter.class)
				.putExtra("EXTRA_NOTIFICATION_ID", id)
				.putExtra("EXTRA_CALL_ACCEPTED", true)
				.putExtra("EXTRA_CALL_USER", "447700900999");
		new MyFirebaseMessagingService.IncomingPushCallAccepter().onReceive(app, accept);

		Intent opened = shadowOf(app).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals(CallActivity.getIncomingCallClass().getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("EXTRA_CALL_ACCEPTED", false));
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		// a second call rings, then is missed
		service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example")
				.addData("key", "ic").addData("cl", "447700900999").build());
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example")
				.addData("key", "mc").addData("cl", "447700900999").build());
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void missedCallPushTakesAwayThatCallersNotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

		// two callers ring, then the first one's call is missed
		service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example")
				.addData("key", "ic").addData("cl", "447700900999").build());
		int first = MyFirebaseMessagingService.notificationIdCounter;
		service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example")
				.addData("key", "ic").addData("cl", "447700900888").build());
		int second = MyFirebaseMessagingService.notificationIdCounter;
		assertEquals(2, shadowOf(notifications).getAllNotifications().size());

		service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example")
				.addData("key", "mc").addData("cl", "447700900999").build());
		assertNull(shadowOf(notifications).getNotification(first));
		assertNotNull(shadowOf(notifications).getNotification(second));
	}

	@Test
	public void mutedCallersPushCallRingsWithoutSound() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// the device has a ringtone (a bare emulated device has none)
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE,
				Uri.parse("content://media/internal/audio/media/21"));
		// the caller's chat is muted for a week, as the mute dialog stores it
		Policy policy = new PoliciesTable().getPolicy("447700900999", 0);
		policy.muteDatePeriod = 1;
		policy.muteDate = new Date(System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000);
		policy.showNotifications = false;
		policy.save();
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

		service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example")
				.addData("key", "ic").addData("cl", "447700900999").build());

		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertNull(notifications.getNotificationChannel("channelId2").getSound());
	}
}
