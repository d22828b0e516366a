package unique.packagename.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.callmama.rcs.R;
import com.jalvatra.sip.SipUri;

import app.account.AccountAuthenticator;
import app.core.ActivityUtils;
import app.core.features.policies.PoliciesTable;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.home.HomeFixture;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

/**
 * The settings screen against the backend stand-in:
 * - voicemail: the voicemail page reads the settings from /vm.ashx, switching voicemail on saves them there, and
 *   the page opened again shows the saved state;
 * - deactivate: the header's confirmation posts /remove.ashx and the account leaves the device;
 * - logout: the header's confirmation sends an empty push token to /pn.ashx, then the account leaves the device
 *   and the app closes its screens;
 * - call-through: the access numbers come from /access_ani.xml and a call-through dials the chosen one;
 * - notifications: choices on the notification settings are kept in the chat and group chat policies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class SettingsJobsTest {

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
	public void voicemailIsReadAndSaved() throws Exception {
		SettingsActivity.VoiceMailPreferences page = openVoicemail();
		assertTrue(HomeFixture.waitFor(() -> page.task == null, 10000));
		CheckBoxPreference enabled = (CheckBoxPreference) page.findPreference("settings_key_voicemail_enable");
		assertFalse(enabled.isChecked());
		assertFalse(page.findPreference("settings_key_voicemail_email").isEnabled());

		// the user ticks the box
		enabled.setChecked(true);
		enabled.getOnPreferenceClickListener().onPreferenceClick(enabled);
		assertTrue("voicemail was not saved: " + fixture.backendLog,
				HomeFixture.waitFor(() -> fixture.logged("voicemail of " + HomeFixture.LOGIN + ": on"), 10000));
		assertTrue(HomeFixture.waitFor(() -> page.task == null, 10000));
		assertTrue(page.findPreference("settings_key_voicemail_email").isEnabled());

		SettingsActivity.VoiceMailPreferences again = openVoicemail();
		assertTrue(HomeFixture.waitFor(() -> again.task == null, 10000));
		assertTrue(((CheckBoxPreference) again.findPreference("settings_key_voicemail_enable")).isChecked());
	}

	@Test
	public void deactivateRemovesTheAccount() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceActivity.Header deactivate = null;
		for (PreferenceActivity.Header header : settings.headers) {
			if (header.id == R.id.headerDeactivate) {
				deactivate = header;
			}
		}
		assertNotNull("no deactivate header", deactivate);
		// the version header keeps the id the code compares with
		assertEquals(2131297381, R.id.headerVersion);

		settings.onHeaderClick(deactivate, settings.headers.indexOf(deactivate));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue("no deactivation reached the backend: " + fixture.backendLog,
				HomeFixture.waitFor(() -> fixture.logged("account " + HomeFixture.LOGIN + " deactivated"), 10000));
		assertTrue(HomeFixture.waitFor(() -> AccountAuthenticator.getAccount(app) == null, 10000));
		assertNull(fixture.state.authenticate(HomeFixture.LOGIN, HomeFixture.PASSWORD));
	}

	@Test
	public void logoutDropsThePushTokenAndTheAccount() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceActivity.Header logout = null;
		for (PreferenceActivity.Header header : settings.headers) {
			if (header.id == R.id.headerActivate) {
				logout = header;
			}
		}
		assertNotNull("no logout header", logout);

		settings.onHeaderClick(logout, settings.headers.indexOf(logout));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the empty token unregisters push, then the account leaves the device and the app closes its screens
		assertTrue("no push token removal reached the backend: " + fixture.backendLog,
				HomeFixture.waitFor(() -> fixture.logged("push token of " + HomeFixture.LOGIN + " removed"), 10000));
		assertTrue(HomeFixture.waitFor(() -> AccountAuthenticator.getAccount(app) == null, 10000));
		// the app's threads add to the sent broadcasts (a synchronized list) while the test reads them
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertTrue(HomeFixture.waitFor(() -> {
			synchronized (sent) {
				return sent.stream().anyMatch(intent -> ActivityUtils.ACTION_FINISH.equals(intent.getAction()));
			}
		}, 5000));
		// unlike deactivation, the backend account stays
		assertNotNull(fixture.state.authenticate(HomeFixture.LOGIN, HomeFixture.PASSWORD));
	}

	@Test
	public void callthroughUsesAnAccessNumber() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CallthroughActivity callthrough = Robolectric.buildActivity(CallthroughActivity.class).setup().get();
		assertTrue("the access numbers did not load", HomeFixture.waitFor(
				() -> callthrough.accessSpinner.getAdapter().getCount() == 3
						&& callthrough.accessSpinner.getVisibility() == android.view.View.VISIBLE, 10000));
		// the user picks the second access number
		callthrough.accessSpinner.setSelection(1);
		callthrough.accessSpinner.getOnItemSelectedListener().onItemSelected(callthrough.accessSpinner, null, 1, 1);
		String access = CallthroughActivity.getStoredAccess();
		assertEquals(callthrough.numbers.get(1), access);

		CallthroughActivity.startCallThrough(callthrough, new SipUri("4930123456", "sip.example", "", ""));
		Intent dial = HomeFixture.nextStartedActivity(5000);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// the access number, one pause, then the callee
		assertEquals(access + ",4930123456", dial.getData().getSchemeSpecificPart());
	}

	@Test
	public void callthroughOptionIsKeptOnReopen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CallthroughActivity callthrough = Robolectric.buildActivity(CallthroughActivity.class).setup().get();
		// the user picks call-through for calls on the mobile network
		callthrough.gsmSpinner.setSelection(1);
		callthrough.gsmSpinner.getOnItemSelectedListener().onItemSelected(callthrough.gsmSpinner, null, 1, 1);
		callthrough.finish();

		CallthroughActivity reopened = Robolectric.buildActivity(CallthroughActivity.class).setup().get();
		assertEquals(1, reopened.gsmSpinner.getSelectedItemPosition());
		assertEquals(1, app.getSharedPreferences("CALLTHROUGH", 0).getInt("GSM", 0));
	}

	@Test
	public void notificationSettingsAreSaved() throws Exception {
		SettingsNotificationsActivity screen = Robolectric.buildActivity(SettingsNotificationsActivity.class).setup().get();

		// the user picks long vibration for chats and popups always for group chats
		screen.messageVibration.setOption(VibrationPreference.Type.TYPE_LONG);
		screen.groupChatPopup.setOption(PopupNotificationPreference.Type.TYPE_ALWAYS);
		assertEquals(VibrationPreference.Type.TYPE_LONG, screen.globalPolicy.messageVibrateType);
		screen.finish();

		PoliciesTable policies = new PoliciesTable();
		assertEquals(VibrationPreference.Type.TYPE_LONG, policies.getPolicy("settings_global", 0).messageVibrateType);
		assertEquals(PopupNotificationPreference.Type.TYPE_ALWAYS,
				policies.getPolicy("settings_global", 1).messagePopupNotificationType);
	}

	@Test
	public void notificationEditIsKeptOnRotation() throws Exception {
		ActivityController<SettingsNotificationsActivity> controller =
				Robolectric.buildActivity(SettingsNotificationsActivity.class).setup();

		// the user picks a blue light for chats (as the list's dialog sets a choice), then turns the device
		controller.get().messageLight.setValue("#0000ff");
		controller.get().groupChatLight.setValue("#00ff00");
		controller.recreate();

		SettingsNotificationsActivity screen = controller.get();
		assertEquals("#0000ff", screen.messageLight.getValue());
		assertEquals("#0000ff", screen.globalPolicy.messageLightColorHexString);
		assertEquals("#0000ff", new PoliciesTable().getPolicy("settings_global", 0).messageLightColorHexString);
		assertEquals("group chats", "#00ff00", screen.groupChatLight.getValue());
	}

	/** The voicemail header's page, opened as the settings list opens it. */
	private static SettingsActivity.VoiceMailPreferences openVoicemail() throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.VoiceMailPreferences.class.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		HomeFixture.waitFor(() -> false, 50);
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof SettingsActivity.VoiceMailPreferences) {
				return (SettingsActivity.VoiceMailPreferences) fragment;
			}
		}
		throw new AssertionError("the voicemail page did not open");
	}
}
