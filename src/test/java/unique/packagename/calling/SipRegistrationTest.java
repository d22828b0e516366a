package unique.packagename.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.settings.callbacks.AppSettings;
import app.sip.SipManager2;
import sip.base.AbstractSipManager;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.features.DialogReceiver;
import unique.packagename.home.HomeFixture;
import unique.packagename.VippieApplication;
import unique.packagename.sip.SipManager;

/**
 * SIP registration against the backend's SIP side: the signed-in account registers (200) and the manager reports
 * it registered; an account the server refuses (403, here a password changed on the server) opens the notice
 * screen (DialogReceiver) and stays unregistered; the voicemail waiting indicator (MWI) starts the events sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class SipRegistrationTest {

	private HomeFixture fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
		PJSIPWrapper.setRegistrar(new backend.SipEndpoints(fixture.state));
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void accountRegisters() throws Exception {
		VippieApplication.triggerRegister();
		assertTrue("not registered", HomeFixture.waitFor(SipManager2::isRegistered, 15000));
		AbstractSipManager manager = (AbstractSipManager) SipManager.getInstance();
		assertTrue("manager not told", HomeFixture.waitFor(() -> manager.lastStatus == 200, 5000));
		assertTrue(fixture.logged("SIP REGISTER " + HomeFixture.LOGIN));
	}

	@Test
	public void voicemailWaitingStartsTheEventsSync() throws Exception {
		// a start after the first one: the SIP server the balancing chose is kept, so the manager's own register
		// runs (on the first start it waits for the server) and listens for the indicator
		AppSettings.getInstance().settingsStore.setString("settings_key_sip_server", "127.0.0.1");
		VippieApplication.triggerRegister();
		assertTrue("not registered", HomeFixture.waitFor(SipManager2::isRegistered, 15000));
		Intent indicator = new Intent("com.callmama.rcs.MWI");
		assertTrue("no MWI receiver", HomeFixture.waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(indicator).isEmpty(), 15000));
		assertFalse(fixture.logged("/ch.ashx"));
		// the voicemail server's NOTIFY: one new message
		assertTrue(PJSIPWrapper.voicemailWaiting(1, 0));
		SipManager manager = (SipManager) SipManager.getInstance();
		assertTrue("indicator not read", HomeFixture.waitFor(() -> manager.mwiManager.voiceMessagesCount == 1, 10000));
		// the events sync starts 3 s after it is asked for
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue("no events sync", HomeFixture.waitFor(() -> fixture.logged("/ch.ashx"), 10000));
	}

	@Test
	public void refusedAccountOpensTheNotice() throws Exception {
		fixture.state.findByLogin(HomeFixture.LOGIN).password = "changed-on-the-server";
		VippieApplication.triggerRegister();
		Intent notice = null;
		long deadline = System.currentTimeMillis() + 15000;
		while (notice == null && System.currentTimeMillis() < deadline) {
			Intent next = HomeFixture.nextStartedActivity(15000);
			if (next.getComponent() != null && DialogReceiver.class.getName().equals(next.getComponent().getClassName())) {
				notice = next;
			}
		}
		assertTrue("no notice for 403", notice != null);
		assertEquals(403, ((AbstractSipManager) SipManager.getInstance()).lastStatus);
	}
}
