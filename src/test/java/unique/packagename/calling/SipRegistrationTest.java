package unique.packagename.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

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
import backend.State;
import sip.base.AbstractSipManager;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.features.DialogReceiver;
import unique.packagename.home.HomeFixture;
import unique.packagename.VippieApplication;
import unique.packagename.sip.SipManager;

/**
 * SIP registration against the backend's SIP side: the signed-in account registers (200) and the manager reports
 * it registered, with the SIP and TURN servers that the balancing table names for its login; a registration that
 * times out (408) is sent again; an account the server refuses (403, here a password changed on the server) opens
 * the notice screen (DialogReceiver) and stays unregistered; the voicemail waiting indicator (MWI) starts the events
 * sync.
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
		// the balancing table: the login's longest prefix ("4477") picks its server
		fixture.state.setSipServers(Arrays.asList(new State.SipServer("sip-eu.test", Arrays.asList("44")),
				new State.SipServer("sip-uk.test", Arrays.asList("4477"))));
		fixture.state.setTurnHost("turn.test");
		VippieApplication.triggerRegister();
		AppSettings settings = AppSettings.getInstance();
		assertTrue("balanced server not taken", HomeFixture.waitFor(() -> "sip-uk.test".equals(settings.getSipServer()), 15000));
		assertEquals("turn.test:3478", settings.getTurnServer());
		assertTrue("not registered", HomeFixture.waitFor(SipManager2::isRegistered, 15000));
		AbstractSipManager manager = (AbstractSipManager) SipManager.getInstance();
		assertTrue("manager not told", HomeFixture.waitFor(() -> manager.lastStatus == 200, 5000));
		assertTrue(fixture.logged("SIP REGISTER " + HomeFixture.LOGIN));
	}

	@Test
	public void timedOutRegistrationIsSentAgain() throws Exception {
		// a start after the first one (the balanced server kept): only the manager's own handling registers again
		AppSettings.getInstance().settingsStore.setString("settings_key_sip_server", "127.0.0.1");
		backend.SipEndpoints server = new backend.SipEndpoints(fixture.state);
		AtomicInteger registers = new AtomicInteger();
		PJSIPWrapper.setRegistrar(new PJSIPWrapper.Registrar() {
			@Override
			public int register(String registrarUri, String user, String password) {
				// the server's first answer is a timeout
				return registers.incrementAndGet() == 1 ? 408 : server.register(registrarUri, user, password);
			}

			@Override
			public void message(String from, String to, String text, String mimeType, String confId) {
				server.message(from, to, text, mimeType, confId);
			}
		});
		VippieApplication.triggerRegister();
		AbstractSipManager manager = (AbstractSipManager) SipManager.getInstance();
		assertTrue("not registered again", HomeFixture.waitFor(() -> manager.lastStatus == 200, 15000));
		assertEquals(2, registers.get());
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
		// the balancing answer may restart the stack after the first 403 (the status is reset, then registered again)
		AbstractSipManager manager = (AbstractSipManager) SipManager.getInstance();
		assertTrue("status not 403", HomeFixture.waitFor(() -> manager.lastStatus == 403, 15000));
	}
}
