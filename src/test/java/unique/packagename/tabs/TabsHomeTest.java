package unique.packagename.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.callmama.rcs.R;
import com.jalvatra.sip.SipUri;

import app.account.AccountAuthenticator;
import app.callutil.CallInterceptHelper;
import app.profile.ContactInfo;
import app.profile.ProfileRepository;
import app.settings.callbacks.AppSettings;
import app.ui.presence.CustomDialog;
import sip.base.AbstractSipManager;
import sip.base.SipManager2;
import unique.packagename.Main;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.dialer.HelpActivity;
import unique.packagename.features.lordalor.LordaLorActivity;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.home.HomeFixture;
import unique.packagename.messages.share.ShareMessagesActivity;
import unique.packagename.settings.SettingsActivity;

/**
 * The tabs home against the backend stand-in:
 * - its /hello.ashx check finds the app below the minimum version and asks for the update (mandatory dialog,
 *   "Update" opens the store page); below the current version only, the optional dialog closes on "Not now";
 * - a share handed on by the launcher goes on to the share screen, a referral link's referrer goes to
 *   /service.ashx once, and a dialled tel: number waits for the SIP registration, then is called;
 * - the drawer menu lists its five entries, each opens its screen, and help loads the web server's /help address;
 * - the drawer's status line opens the own presence dialog, whose text and status are saved and shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class TabsHomeTest {

	private HomeFixture fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
		VippieApplication.forceBackground = false;
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void updateDialogsFollowTheHelloVersions() throws Exception {
		fixture.state.setVersions("99.0", "99.0");
		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		assertEquals(3, tabs.pagerAdapter.getCount());

		AlertDialog dialog = awaitUpdateDialog();
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		assertTrue(message.getText().toString().startsWith(tabs.getString(R.string.hello_message_obligatory)));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent store = HomeFixture.nextStartedActivity(5000);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());

		// above the minimum but below the current version: the optional dialog, which "Not now" only closes
		fixture.state.setVersions("0.1", "99.0");
		VippieApplication.forceBackground = false;
		TabsFragmentActivity again = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		AlertDialog optional = awaitUpdateDialog();
		assertTrue(optional != dialog);
		message = (TextView) optional.findViewById(android.R.id.message);
		assertTrue(message.getText().toString().startsWith(again.getString(R.string.hello_message_optional)));
		optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		HomeFixture.waitFor(() -> false, 100);
		assertFalse(optional.isShowing());
		assertFalse(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void startIntentsAreHandedOn() throws Exception {
		// a share from another app reaches the launcher, which hands it to the tabs screen
		Application app = RuntimeEnvironment.getApplication();
		AccountManager.get(app).setUserData(AccountAuthenticator.getAccount(app),
				"com.callmama.rcs.CONTACTS_FINISHED_SYNC", "true");
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Meet at noon");
		Robolectric.buildActivity(Main.class, share).setup();
		Intent tabsIntent = HomeFixture.nextStartedActivity(10000);
		assertEquals(TabsFragmentActivity.class.getName(), tabsIntent.getComponent().getClassName());

		// opened from a referral link: the tabs screen passes the share on and reports the referrer once
		AppSettings.getInstance().preferences.setBoolean("has_referred", false);
		tabsIntent.putExtra(Intent.EXTRA_REFERRER_NAME, "referrer://alice");
		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class, tabsIntent).setup().get();
		Intent forwarded = HomeFixture.nextStartedActivity(5000);
		assertEquals(ShareMessagesActivity.class.getName(), forwarded.getComponent().getClassName());
		assertEquals("Meet at noon", forwarded.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue("no referral sent: " + fixture.backendLog, HomeFixture.waitFor(
				() -> AppSettings.getInstance().preferences.settings.get("has_referred").getBoolean(), 10000));
		List<String> referrals = fixture.state.money.referralsOf(HomeFixture.LOGIN);
		assertEquals(1, referrals.size());
		assertEquals("alice", new JSONObject(referrals.get(0)).getString("referralUserName"));

		// a dialled tel: number is held until the SIP registration answers
		AbstractSipManager sip = (AbstractSipManager) VippieApplication.getSipManager();
		assertFalse(sip.registered);
		tabs.onNewIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+447700900555")));
		HomeFixture.waitFor(() -> false, 50);
		boolean waiting = false;
		for (SipManager2.SipListener listener : sip.listeners) {
			waiting |= listener.getClass().getEnclosingClass() == CallInterceptHelper.class;
		}
		assertTrue("the dialled number does not wait for the registration", waiting);

		// registered, the held number is called; once registered, a dialled number is called at once
		VippieApplication.triggerRegister();
		assertCallTo("447700900555");
		tabs.onNewIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+4915112345678")));
		assertCallTo("4915112345678");
	}

	private static void assertCallTo(String number) throws InterruptedException {
		Intent call = HomeFixture.nextStartedActivity(15000);
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		SipUri uri = call.getParcelableExtra(CallActivity.EXTRA_CALL_URI);
		assertEquals(number, uri.getUser());
		assertTrue("a dialled number goes the paid route", uri.paid);
	}

	private static AlertDialog awaitUpdateDialog() throws InterruptedException {
		assertTrue("no update dialog", HomeFixture.waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog instanceof AlertDialog && dialog.isShowing();
		}, 10000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void drawerMenuOpensItsScreens() throws Exception {
		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		HomeFixture.waitFor(() -> false, 100);
		ViewGroup menu = (ViewGroup) tabs.findViewById(R.id.main_menu);
		assertNotNull("the drawer menu is not there", menu);
		assertEquals(5, menu.getChildCount());

		// My profile, Account, Invite friends, Settings, Help
		List<String> opened = new ArrayList<>();
		Intent help = null;
		for (int i = 0; i < menu.getChildCount(); i++) {
			menu.getChildAt(i).findViewById(R.id.main_menu_entry).performClick();
			Intent next = HomeFixture.nextStartedActivity(5000);
			opened.add(next.getComponent().getClassName());
			help = next;
		}
		assertEquals(Arrays.asList(MyProfileActivity.class.getName(), AccountFragmentActivity.class.getName(),
				LordaLorActivity.class.getName(), SettingsActivity.class.getName(), HelpActivity.class.getName()), opened);

		// the help screen shows the provider's help page from the web server
		HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		WebView page = (WebView) helpScreen.findViewById(R.id.web_view_screen);
		assertEquals(fixture.backend.getBaseUrl() + "/help", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void drawerStatusIsSaved() throws Exception {
		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		HomeFixture.waitFor(() -> false, 100);
		TextView status = (TextView) tabs.findViewById(R.id.contact_info_status);
		status.performClick();

		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue("the status dialog did not open", shown instanceof CustomDialog && shown.isShowing());
		CustomDialog dialog = (CustomDialog) shown;
		((EditText) dialog.findViewById(R.id.presence_editor_text)).setText("At lunch");
		((RadioGroup) dialog.findViewById(R.id.presence_editor_group)).check(R.id.presence_busy);
		dialog.okButton.performClick();
		HomeFixture.waitFor(() -> false, 100);

		assertFalse(dialog.isShowing());
		assertEquals("At lunch", status.getText().toString());
		ContactInfo profile = ProfileRepository.getCurrentProfile();
		assertEquals("At lunch", profile.getPresenceText());
		assertEquals(5, profile.getPresenceStatus());
	}
}
