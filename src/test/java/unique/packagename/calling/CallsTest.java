package unique.packagename.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import app.calling.rtc.CallControls;
import app.core.service.presence.SipPresenceManager;
import app.sip.SipManager2;
import app.sip.core.PresenceInfo;
import com.callmama.rcs.R;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.events.EventsContract;
import unique.packagename.home.HomeFixture;
import unique.packagename.VippieApplication;
import unique.packagename.sip.SipManager;

/**
 * Calls as the app joins them: the signed-in account registers with the SIP stand-in (answered from the backend's
 * accounts), the call screen dials a backend account, which rings and answers through the stand-in; hold and hang
 * up go back to the stack and the ended call lands in the call log; the in-call controls switch speaker and earpiece,
 * mute the microphone, turn video on and off and transfer the call. An incoming INVITE opens the call screen
 * ringing and the screen lock's answer connects it; sliding its reject button refuses the call. A parked call pushed
 * to the user is picked up from the parking service. A callee the backend doesn't know is refused (404). Presence of
 * a subscribed user reaches its receiver, and its status and last seen are stored and read back by a new manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class CallsTest {

	private static final String CALLEE = "447700900555";

	private HomeFixture fixture;

	@Before
	public void setUp() throws Exception {
		// the call sounds (ringback, ringtone, end beep, dialpad tones) play as media of one second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		fixture = new HomeFixture().start().signIn();
		fixture.state.createAccount(CALLEE, "callee-pass", CALLEE, "Callee");
		// the backend's SIP side (registrar, INVITE routing) as BackendServer installs it
		PJSIPWrapper.setRegistrar(new backend.SipEndpoints(fixture.state));
		VippieApplication.triggerRegister();
		assertTrue("not registered", HomeFixture.waitFor(SipManager2::isRegistered, 15000));
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	private static ISipCall firstCall(CallActivity activity) {
		return activity.sipClient.callHolder.calls.isEmpty() ? null
				: activity.sipClient.callHolder.calls.values().iterator().next();
	}

	@Test
	public void outgoingCallRingsConnectsHoldsAndEndsInTheLog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CallActivity.startCall(app, new SipUri(CALLEE, SipManager2.domain, "Callee", CALLEE), null, false);
		Intent started = HomeFixture.nextStartedActivity(5000);
		assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, started).setup();
		CallActivity activity = controller.get();
		assertTrue("callee does not ring", HomeFixture.waitFor(() -> firstCall(activity) != null
				&& firstCall(activity).getState() == AbstractSipCall.STATE_EARLY, 10000));
		ISipCall call = firstCall(activity);
		assertTrue(fixture.logged("SIP INVITE " + HomeFixture.LOGIN + " -> " + CALLEE));

		// the callee answers
		assertEquals(0, PJSIPWrapper.remoteAnswer(call.getId()));
		String connected = activity.getString(R.string.calls_state_connected);
		assertTrue("not connected", HomeFixture.waitFor(() -> call.getState() == AbstractSipCall.STATE_CONFIRMED
				&& connected.equals(activity.pagesFragment.stateView.getText().toString()), 10000));

		// hold, then hang up with the controls: enabled once the call is bound, one click holds
		shadowOf(activity.callFragment.holdButton).checkedPerformClick();
		assertTrue(call.isHeld());
		activity.callFragment.hangupButton.performClick();
		assertTrue("not hung up", HomeFixture.waitFor(() -> activity.finishing, 10000));
		assertEquals(-1, PJSIPWrapper.getCallState(call.getId()));

		// the stack's thread writes the call log after it has told the screen that the call ended
		assertTrue("call not in the call log", HomeFixture.waitFor(() -> {
			try (Cursor log = app.getContentResolver().query(EventsContract.CallColumns.CALLS_URI,
					EventsContract.EventColumns.EVENTS_PROJECTION, "number=?", new String[] { CALLEE }, null)) {
				return log != null && log.getCount() == 1;
			}
		}, 10000));
		controller.pause().stop().destroy();
	}

	@Test
	public void inCallControlsReachTheDeviceAndTheStack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a phone: earpiece and speaker to choose from
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		AudioManager audio = app.getSystemService(AudioManager.class);
		Intent intent = CallActivity.createCallIntent(app, new SipUri(CALLEE, SipManager2.domain, "Callee", CALLEE), null, false, false);
		ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, intent).setup();
		CallActivity activity = controller.get();
		assertTrue("callee does not ring", HomeFixture.waitFor(() -> firstCall(activity) != null
				&& firstCall(activity).getState() == AbstractSipCall.STATE_EARLY, 10000));
		ISipCall call = firstCall(activity);
		PJSIPWrapper.remoteAnswer(call.getId());
		// the screen learns of the state on the main thread, after the stack: the controls act on the screen's call
		String connected = activity.getString(R.string.calls_state_connected);
		assertTrue("not connected", HomeFixture.waitFor(() -> call.isConnected()
				&& connected.equals(activity.pagesFragment.stateView.getText().toString()), 10000));
		CallControls controls = activity.callFragment;

		// the speaker button shows the route and switches between speaker and earpiece
		boolean speaker = audio.isSpeakerphoneOn();
		assertEquals(speaker, controls.speakerButton.isChecked());
		controls.speakerButton.performClick();
		assertEquals(!speaker, audio.isSpeakerphoneOn());
		controls.speakerButton.performClick();
		assertEquals(speaker, audio.isSpeakerphoneOn());

		controls.muteButton.performClick();
		assertTrue(audio.isMicrophoneMute());
		assertTrue(call.isMuted());

		// the user turns video on, then off again
		controls.videoButton.setPressed(true);
		controls.videoButton.performClick();
		assertTrue("video not on", HomeFixture.waitFor(call::isVideo, 10000));
		controls.videoButton.performClick();
		controls.videoButton.setPressed(false);
		assertTrue("video not off", HomeFixture.waitFor(() -> !call.isVideo(), 10000));

		// transferred to the number asked for, the call leaves this device
		shadowOf(controls.transferButton).checkedPerformClick();
		AlertDialog target = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) target.findViewById(R.id.custom)).getChildAt(0)).setText("447700900556");
		target.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("not transferred", HomeFixture.waitFor(() -> activity.finishing, 10000));
		assertEquals(-1, PJSIPWrapper.getCallState(call.getId()));
		controller.pause().stop().destroy();
	}

	@Test
	public void unknownCalleeIsNotFound() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = CallActivity.createCallIntent(app, new SipUri("nobody42", SipManager2.domain, null, null), null, false, false);
		ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, intent).setup();
		CallActivity activity = controller.get();
		assertTrue("call not refused", HomeFixture.waitFor(() -> activity.finishing, 10000));
		assertEquals(activity.getString(R.string.calls_end_not_found), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}

	@Test
	public void incomingCallRingsAndIsAnswered() throws Exception {
		int callId = PJSIPWrapper.incomingCall("<sip:" + CALLEE + "@" + SipManager2.domain + ">", false, null);
		assertTrue(callId >= 0);
		Intent started = HomeFixture.nextStartedActivity(5000);
		assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, started).setup();
		CallActivity activity = controller.get();
		assertEquals(View.VISIBLE, activity.screenLock.getVisibility());
		assertNotNull(activity.ringingCall);

		activity.onAcceptCall();
		assertTrue("not answered", HomeFixture.waitFor(
				() -> PJSIPWrapper.getCallState(callId) == PJSIPWrapper.CALL_CONFIRMED, 10000));
		assertNull(activity.ringingCall);

		PJSIPWrapper.remoteHangup(callId);
		assertTrue("screen stays after the caller hung up", HomeFixture.waitFor(() -> activity.finishing, 10000));
		controller.pause().stop().destroy();
	}

	@Test
	public void incomingCallIsRefusedWithTheSlide() throws Exception {
		int callId = PJSIPWrapper.incomingCall("<sip:" + CALLEE + "@" + SipManager2.domain + ">", false, null);
		Intent started = HomeFixture.nextStartedActivity(5000);
		ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, started).setup();
		CallActivity activity = controller.get();
		View end = activity.screenLock.endCallView;
		assertTrue("lock not laid out", HomeFixture.waitFor(() -> end.getX() > 0, 5000));

		// the reject button slid over to the answer button
		long now = SystemClock.uptimeMillis();
		end.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, end.getX(), 10f, 0));
		end.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, -100f, 10f, 0));
		end.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, -100f, 10f, 0));

		assertTrue("call not refused", HomeFixture.waitFor(() -> PJSIPWrapper.getCallState(callId) == -1, 10000));
		assertTrue("screen stays after the refusal", HomeFixture.waitFor(() -> activity.finishing, 10000));
		controller.pause().stop().destroy();
	}

	@Test
	public void parkedCallIsPickedUp() throws Exception {
		// the server parked the caller's call and pushed it; the push's accept button opens the call screen so
		fixture.state.parkCall("call-7", CALLEE, HomeFixture.LOGIN);
		Intent accepted = new Intent(RuntimeEnvironment.getApplication(), CallActivity.getIncomingCallClass())
				.putExtra(CallActivity.EXTRA_CALL_TYPE, AbstractSipCall.TYPE_PUSH)
				.putExtra(CallActivity.EXTRA_CALL_USER, CALLEE)
				.putExtra(CallActivity.EXTRA_CALL_HOST, SipManager2.domain)
				.putExtra(CallActivity.EXTRA_PUSH_HEADER, "call-7")
				.putExtra(CallActivity.EXTRA_CALL_ACCEPTED, true);
		ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, accepted).setup();
		CallActivity activity = controller.get();

		assertTrue("not picked up", HomeFixture.waitFor(() -> firstCall(activity) != null
				&& PJSIPWrapper.getCallState(firstCall(activity).getId()) == PJSIPWrapper.CALL_CONFIRMED, 10000));
		assertTrue(fixture.logged("SIP INVITE " + HomeFixture.LOGIN + " -> 9999 picking up call-7 parked by " + CALLEE + ": 200"));
		String connected = activity.getString(R.string.calls_state_connected);
		assertTrue("not shown connected", HomeFixture.waitFor(
				() -> connected.equals(activity.pagesFragment.stateView.getText().toString()), 10000));
		controller.pause().stop().destroy();
	}

	@Test
	public void presenceOfASubscribedUserReachesItsReceiver() throws Exception {
		SipPresenceManager presence = (SipPresenceManager) ((SipManager) SipManager.getInstance()).presenceManager;
		AtomicInteger status = new AtomicInteger();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				status.set(intent.getIntExtra("onPresenceChangedStatusExtra", 0));
			}
		};
		Application app = RuntimeEnvironment.getApplication();
		// the presence receiver of the stack's broadcasts is registered when presence starts
		((SipManager) SipManager.getInstance()).startPresence();
		presence.subscribe(app, new SipUri(CALLEE, SipManager2.domain, null, null), -1L, receiver);
		PJSIPWrapper.publishPresence("sip:" + CALLEE + "@" + SipManager2.domain, 4, "In a meeting", 0L);
		assertTrue("no presence", HomeFixture.waitFor(() -> status.get() == 4, 10000));
		assertEquals("In a meeting", presence.getPresenceInfo(new SipUri(CALLEE, null, null, null), -1L).presenceText);
		presence.unsubscribe(app, new SipUri(CALLEE, null, null, null), receiver);
	}

	@Test
	public void presenceReceivedOverSipIsKeptAcrossARestart() throws Exception {
		SipPresenceManager presence = (SipPresenceManager) ((SipManager) SipManager.getInstance()).presenceManager;
		Application app = RuntimeEnvironment.getApplication();
		((SipManager) SipManager.getInstance()).startPresence();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		};
		presence.subscribe(app, new SipUri(CALLEE, SipManager2.domain, null, null), -1L, receiver);
		PJSIPWrapper.publishPresence("sip:" + CALLEE + "@" + SipManager2.domain, 5, "Driving", 1700000000000L);
		assertTrue("no presence", HomeFixture.waitFor(() -> presence.getPresenceInfo(new SipUri(CALLEE, null, null, null), -1L).presenceStatus == 5, 10000));
		// a new manager (as after a restart, on the same app's storage) has nothing in memory: status and last seen
		// come from the store
		PresenceInfo kept = new SipPresenceManager(presence.context).getPresenceInfo(new SipUri(CALLEE, null, null, null), -1L);
		assertEquals(5, kept.presenceStatus);
		assertEquals(1700000000000L, kept.capabilitiesLastChange);
		presence.unsubscribe(app, new SipUri(CALLEE, null, null, null), receiver);
	}
}
