package unique.packagename.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.jalvatra.sip.SipUri;

import app.account.AccountAuthenticator;
import unique.packagename.Main;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * A deep link given to the launcher (as the manifest's VIEW filter hands it over) opens the tabs home with the
 * linked screen on top of it: vippie://settings opens the settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class DeepLinksTest {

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
	public void settingsLinkOpensSettingsOverTabs() throws Exception {
		// the first contacts sync is behind this account, so the launcher routes at once
		Application app = RuntimeEnvironment.getApplication();
		AccountManager.get(app).setUserData(AccountAuthenticator.getAccount(app),
				"com.callmama.rcs.CONTACTS_FINISHED_SYNC", "true");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vippie://settings"));
		Activity main = Robolectric.buildActivity(Main.class, link).setup().get();

		Set<String> opened = new HashSet<>();
		opened.add(HomeFixture.nextStartedActivity(10000).getComponent().getClassName());
		opened.add(HomeFixture.nextStartedActivity(5000).getComponent().getClassName());
		assertEquals(new HashSet<>(Arrays.asList(TabsFragmentActivity.class.getName(), SettingsActivity.class.getName())),
				opened);
		assertTrue(main.isFinishing());
	}

	@Test
	public void messageLinkWithoutTypeOpensChatWithText() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AccountManager.get(app).setUserData(AccountAuthenticator.getAccount(app),
				"com.callmama.rcs.CONTACTS_FINISHED_SYNC", "true");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vippie://message?number=447700900555&text=Hello"));
		Robolectric.buildActivity(Main.class, link).setup();

		Intent chat = null;
		for (int i = 0; i < 2 && chat == null; i++) {
			Intent next = HomeFixture.nextStartedActivity(10000);
			if (MessagesFragmentActivity.class.getName().equals(next.getComponent().getClassName())) {
				chat = next;
			}
		}
		assertNotNull("the chat was not opened", chat);
		assertEquals("Hello", chat.getStringExtra("EXTRA_TEXT"));
		assertEquals("447700900555", ((SipUri) chat.getParcelableExtra("EXTRA_URI")).getUser());
	}
}
