package unique.packagename.calling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.callmama.rcs.R;
import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.calling.SipCall;
import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;

import java.util.ArrayList;

import app.calling.rtc.AudioRouteUpdater;
import app.calling.rtc.CallControls;
import app.calling.rtc.CallDialer;
import app.calling.rtc.CallPagesFragment;
import app.calling.rtc.CameraSwitcher;
import app.calling.rtc.CaptureStopper;
import app.calling.rtc.PeerConnectionClient;
import app.calling.rtc.PeerConnectionCreator;
import app.calling.rtc.RemoteSdpHandler;
import d.g.rtc.CallEventListener;
import d.g.rtc.RtcConfig;
import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.widget.ScreenLock;
import unique.packagename.sip.ParkingSipCall;
import unique.packagename.sip.SipManager;

/**
 * The call screen. Dials (outgoing), rings (incoming over SIP or announced by a push), shows the
 * calls as pages with their controls (mute, speaker, hold, video, hang up) and runs each call's
 * media through a PeerConnectionClient. The SIP side is a SipRTCClient; its call events arrive
 * through onCallUpdate.
 */
public class CallActivity extends AppCompatActivity implements PeerConnectionClient.CallEvents, CallEventListener,
		ScreenLock.ScreenLockListener {

	private static final String TAG = "CallActivity";

	public static final String EXTRA_CALL_URI = "EXTRA_CALL_URI";
	public static final String EXTRA_CALL_CONTACT = "EXTRA_CALL_CONTACT";
	public static final String EXTRA_CALL_VIDEO = "EXTRA_CALL_VIDEO";
	public static final String EXTRA_CALL_TYPE = "EXTRA_CALL_TYPE";
	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final String EXTRA_CALL_PAID = "EXTRA_CALL_PAID";
	public static final String EXTRA_CALL_HOST = "EXTRA_CALL_HOST";
	public static final String EXTRA_CALL_USER = "EXTRA_CALL_USER";
	public static final String EXTRA_CALL_DISPLAYNAME = "EXTRA_CALL_DISPLAYNAME";
	public static final String EXTRA_CALL_NORMALIZEDNUMBER = "EXTRA_CALL_NORMALIZEDNUMBER";
	public static final String EXTRA_CALL_EXTERNAL = "EXTRA_CALL_EXTERNAL";
	public static final String EXTRA_CALL_ACCEPTED = "EXTRA_CALL_ACCEPTED";
	public static final String EXTRA_END_PUSH_CALL = "EXTRA_END_PUSH_CALL";
	public static final String EXTRA_PUSH_HEADER = "calling.push.header";

	/** Time the screen stays after the last call ended, so its end can be read. */
	private static final long FINISH_DELAY_MS = 1500;

	private static CallActivity instance;

	public SipRTCClient sipClient;
	public AppRTCAudioManager audioManager;
	public PeerConnectionClient peerClient;
	public EglBase eglBase;
	public boolean finishing;
	public CallPagesFragment pagesFragment;
	public CallControls callFragment;
	public ScreenLock screenLock;
	/** The ringing call the screen lock answers or refuses. */
	public ISipCall ringingCall;
	public boolean speakerOn;
	public final Handler uiHandler = new Handler(Looper.getMainLooper());
	public final Runnable durationTicker = new Runnable() {
		@Override
		public void run() {
			ISipCall ringing = ringingCall;
			if (ringing != null && ringing.isFinished() && sipClient != null) {
				// a parked call that nobody picked up in time ended itself
				sipClient.callHolder.removeCall(ringing, ringing.getType(), CallActivity.this);
			}
			if (pagesFragment != null) {
				pagesFragment.refreshPages();
			}
			uiHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Audio manager listener that knows the screen, so the speaker button can follow the route.
	 */
	public static class CallActivityListener implements AppRTCAudioManager.AudioManagerEvents {
		public final CallActivity callActivity;

		public CallActivityListener(CallActivity callActivity) {
			this.callActivity = callActivity;
		}
	}

	/**
	 * Takes the SIP stack's call events while no call screen is open: an incoming INVITE opens
	 * the screen in its ringing state.
	 */
	public static class IncomingCallStarter implements PJSIPWrapper.CallListener {
		public final Context context;

		public IncomingCallStarter(Context context) {
			this.context = context.getApplicationContext();
		}

		@Override
		public void onIncomingCall(int accountId, int callId, String from, boolean video) {
			AppLog.Logger.info("Incoming call " + callId + " from " + from);
			// the running application (a new one when the process was restarted)
			Context current = VippieApplication.instance != null ? VippieApplication.instance : context;
			Intent intent = new Intent(current, getIncomingCallClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(EXTRA_CALL_TYPE, AbstractSipCall.TYPE_INCOMING);
			intent.putExtra(EXTRA_CALL_ID, callId);
			intent.putExtra(EXTRA_CALL_URI, (android.os.Parcelable) SipUri.parse(from));
			intent.putExtra(EXTRA_CALL_VIDEO, video);
			current.startActivity(intent);
		}

		@Override
		public void onCallState(int callId, int state, int statusCode) {
			// a call that ends before its screen took over needs nothing more
		}
	}

	public static CallActivity getInstance() {
		return instance;
	}

	public static Class<?> getIncomingCallClass() {
		return CallActivity.class;
	}

	/** The class of the open call screen, null when no call screen is open. */
	public static Class<?> getActiveCallClass() {
		return instance != null && !instance.finishing ? CallActivity.class : null;
	}

	public static void startCall(Context context, SipUri uri, boolean video) {
		startCall(context, uri, null, video);
	}

	public static void startCall(Context context, SipUri uri, Contact contact) {
		startCall(context, uri, contact, false);
	}

	public static void startCall(Context context, SipUri uri, Contact contact, boolean video) {
		context.startActivity(createCallIntent(context, uri, contact, video, false));
	}

	public static void start(Context context, SipUri uri, boolean video) {
		startCall(context, uri, null, video);
	}

	public static void start(Context context, SipUri uri, Contact contact) {
		startCall(context, uri, contact, false);
	}

	public static void startCallWithContact(Context context, SipUri uri, Contact contact, boolean video) {
		startCall(context, uri, contact, video);
	}

	public static void startSipCall(Context context, SipUri uri, Contact contact, boolean video) {
		startCall(context, uri, contact, video);
	}

	public static void startOutCall(Context context, SipUri uri, Contact contact) {
		startPaidCall(context, uri, contact);
	}

	/** A call to a phone number, through the paid route. */
	public static void startInternationalCall(Context context, SipUri uri, Contact contact) {
		startPaidCall(context, uri, contact);
	}

	public static void startPaidCall(Context context, SipUri uri, Contact contact) {
		uri.paid = true;
		context.startActivity(createCallIntent(context, uri, contact, false, true));
	}

	public static void startPhoneCall(Context context, Phone phone, boolean video) {
		startCall(context, phone, null, video);
	}

	public static Intent createCallIntent(Context context, SipUri uri, Contact contact, boolean video, boolean paid) {
		Intent intent = new Intent(context, CallActivity.class);
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra(EXTRA_CALL_TYPE, AbstractSipCall.TYPE_OUTGOING);
		intent.putExtra(EXTRA_CALL_URI, (android.os.Parcelable) uri);
		if (contact != null) {
			intent.putExtra(EXTRA_CALL_CONTACT, contact);
		}
		intent.putExtra(EXTRA_CALL_VIDEO, video);
		intent.putExtra(EXTRA_CALL_PAID, paid);
		return intent;
	}

	/**
	 * Starts the audio of the call when needed and sets the sounds for its state: ringback or
	 * ringtone before it is answered, the call's audio after.
	 */
	public static void applyAudioState(CallActivity activity, boolean video, boolean answered, boolean start) {
		AppRTCAudioManager audio = activity.audioManager;
		if (activity.finishing || audio == null) {
			return;
		}
		if (start && !audio.started) {
			audio.start4(activity, video);
		}
		if (!hasSoundPlayer()) {
			return;
		}
		ISipCall ringing = activity.ringingCall;
		if (answered) {
			audio.setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE, false, null);
		} else if (ringing != null && ringing.isIncoming()) {
			audio.setAudioMode(AppRTCAudioManager.AudioMode.RINGING, false, ringing.getUri());
		} else {
			audio.setAudioMode(AppRTCAudioManager.AudioMode.DIALING, false, null);
		}
	}

	/** The call sounds are played by the open SIP manager's audio part. */
	private static boolean hasSoundPlayer() {
		Object manager = VippieApplication.getSipManager();
		return manager instanceof SipManager && ((SipManager) manager).sipStack != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.calls_activity_call);
		screenLock = (ScreenLock) findViewById(R.id.call_screen_lock);
		screenLock.setScreenLockListener(this);

		pagesFragment = new CallPagesFragment();
		callFragment = new CallControls();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.call_pages_frame, pagesFragment)
				.replace(R.id.call_controls_frame, callFragment)
				.commitNow();

		audioManager = new AppRTCAudioManager(this, new CallActivityListener(this));
		sipClient = new SipRTCClient(this, this);
		sipClient.connect();
		eglBase = EglBase.create();
		handleIntent(getIntent());
		uiHandler.postDelayed(durationTicker, 1000);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		VippieApplication.setForeground(true, "CallActivity");
	}

	@Override
	protected void onPause() {
		VippieApplication.setForeground(false, "CallActivity");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		uiHandler.removeCallbacksAndMessages(null);
		finishing = true;
		if (sipClient != null) {
			sipClient.disconnect();
		}
		releaseMedia();
		if (audioManager != null) {
			audioManager.close(this);
			audioManager = null;
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// the screen stays while a call is on; the call is ended with its own button
		if (sipClient == null || sipClient.callHolder.size() == 0) {
			super.onBackPressed();
		}
	}

	/** Starts what the intent asks: dial a URI, ring for an incoming call, or drop a push call. */
	public void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		if (intent.getBooleanExtra(EXTRA_END_PUSH_CALL, false)) {
			endPushCall();
			return;
		}
		int type = intent.getIntExtra(EXTRA_CALL_TYPE, AbstractSipCall.TYPE_OUTGOING);
		boolean video = intent.getBooleanExtra(EXTRA_CALL_VIDEO, false);
		Contact contact = intent.getParcelableExtra(EXTRA_CALL_CONTACT);
		if (type == AbstractSipCall.TYPE_OUTGOING) {
			SipUri uri = intent.getParcelableExtra(EXTRA_CALL_URI);
			if (uri == null) {
				finishCall();
				return;
			}
			if (intent.getBooleanExtra(EXTRA_CALL_PAID, false)) {
				uri.paid = true;
			}
			pendingContact = contact;
			runOnUiThread(new CallDialer(this, uri, video));
		} else if (type == AbstractSipCall.TYPE_INCOMING) {
			SipUri uri = intent.getParcelableExtra(EXTRA_CALL_URI);
			int callId = intent.getIntExtra(EXTRA_CALL_ID, -1);
			if (uri == null || callId < 0) {
				finishCall();
				return;
			}
			SipCall call = new SipCall(callId, uri, contact, AbstractSipCall.TYPE_INCOMING, false);
			call.video = video;
			showIncoming(call);
		} else {
			SipUri uri = new SipUri(intent.getStringExtra(EXTRA_CALL_USER), intent.getStringExtra(EXTRA_CALL_HOST),
					intent.getStringExtra(EXTRA_CALL_DISPLAYNAME), intent.getStringExtra(EXTRA_CALL_NORMALIZEDNUMBER));
			uri.host = intent.getStringExtra(EXTRA_CALL_HOST);
			uri.displayName = intent.getStringExtra(EXTRA_CALL_DISPLAYNAME);
			uri.paid = intent.getBooleanExtra(EXTRA_CALL_EXTERNAL, false);
			ParkingSipCall call = new ParkingSipCall(uri, contact, AbstractSipCall.TYPE_PUSH,
					intent.getStringExtra(EXTRA_PUSH_HEADER), false);
			call.video = video;
			showIncoming(call);
			if (intent.getBooleanExtra(EXTRA_CALL_ACCEPTED, false)) {
				onAcceptCall();
			}
		}
	}

	/** The contact of the call being dialed, for placeCall. */
	public Contact pendingContact;

	/**
	 * Places a call (callType 1 = outgoing) or takes an existing one (callId >= 0): the SIP call
	 * is dialed and the call's media connection is created.
	 */
	public void placeCall(int callId, SipUri uri, Contact contact, int callType, boolean video) {
		if (sipClient == null || finishing) {
			return;
		}
		if (contact == null) {
			contact = pendingContact;
		}
		AppLog.Logger.info("CallActivity place call to " + uri + " video:" + video);
		screenLock.setVisibility(View.GONE);
		applyAudioState(this, video, false, true);
		sipClient.makeCall(uri, contact, video);
		startMedia(new RtcConfig(sipClient.iceServers, true, callType, callId, video, null, uri.dtlsEnabled));
	}

	public void showIncoming(ISipCall call) {
		ringingCall = call;
		sipClient.addCall(call);
		screenLock.setVisibility(View.VISIBLE);
		screenLock.setVideoEnabled(call.isVideo());
		applyAudioState(this, call.isVideo(), false, true);
	}

	@Override
	public void onEndCall() {
		ISipCall call = ringingCall;
		ringingCall = null;
		screenLock.setVisibility(View.GONE);
		if (call != null) {
			if (call instanceof ParkingSipCall) {
				((ParkingSipCall) call).end();
				sipClient.callHolder.removeCall(call, call.getType(), this);
			} else {
				sipClient.hangupCall(call.getId());
			}
		}
	}

	@Override
	public void onAcceptCall() {
		acceptRinging(false);
	}

	@Override
	public void onAcceptVideo() {
		acceptRinging(true);
	}

	public void acceptRinging(final boolean video) {
		final ISipCall call = ringingCall;
		ringingCall = null;
		screenLock.setVisibility(View.GONE);
		if (call == null) {
			return;
		}
		if (call instanceof ParkingSipCall) {
			sipClient.execute(new Runnable() {
				@Override
				public void run() {
					// the parked call is held under id -1 until the pick-up call has the stack's id
					sipClient.callHolder.calls.values().remove(call);
					int stackId = ((ParkingSipCall) call).accept(false);
					if (stackId >= 0) {
						sipClient.addCall(call);
					}
				}
			});
			startMedia(new RtcConfig(sipClient.iceServers, true, AbstractSipCall.TYPE_PUSH, call.getId(), video, null,
					call.getUri().dtlsEnabled));
			return;
		}
		sipClient.answerCall(call.getId(), video);
		sipClient.connectIncomingCall(call);
		applyAudioState(this, video, true, true);
	}

	/** A push call ended by the other side before it was picked up. */
	public void endPushCall() {
		ISipCall call = ringingCall;
		if (call instanceof ParkingSipCall) {
			ringingCall = null;
			((ParkingSipCall) call).end();
			sipClient.callHolder.removeCall(call, call.getType(), this);
		}
	}

	/** Sets up the media of an incoming call from its offer (SdpOfferTask's config). */
	public void onRemoteOfferReady(final RtcConfig config) {
		startMedia(config);
		final PeerConnectionClient client = peerClient;
		if (client != null && config.sdpParser != null) {
			client.taskQueue.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// the offer becomes the remote description and the answer is created
						new RemoteSdpHandler(client, config.sdpParser, config.sessionVersion, true).run();
					} catch (RuntimeException e) {
						Log.e(TAG, "remote offer not taken", e);
					}
				}
			});
		}
	}

	/** Creates the media connection for a call; a second call gets the standby connection. */
	public void startMedia(RtcConfig config) {
		try {
			if (peerClient == null) {
				PeerConnectionClient.PeerConnectionParameters parameters = new PeerConnectionClient.PeerConnectionParameters(
						config.videoEnabled, false, false, 0, 0, 0, 0, "VP8", false, false, 0, false, false, false,
						false, false, false, false, null);
				peerClient = new PeerConnectionClient(getApplicationContext(), eglBase, parameters, this);
				peerClient.remoteSinks = new ArrayList<>();
				peerClient.callSettings = config;
				if (config.videoEnabled) {
					peerClient.videoCapturer = createVideoCapturer();
				}
				final PeerConnectionClient client = peerClient;
				client.taskQueue.execute(new Runnable() {
					@Override
					public void run() {
						client.start();
					}
				});
			}
			peerClient.callSettings = config;
			peerClient.pendingOffer = config.sessionId == AbstractSipCall.TYPE_OUTGOING;
			peerClient.taskQueue.execute(new PeerConnectionCreator(peerClient, config.sessionId, config.iceServers,
					config.videoEnabled, config.dtlsEnabled));
		} catch (RuntimeException e) {
			Log.e(TAG, "media not started", e);
		}
	}

	public void releaseMedia() {
		final PeerConnectionClient client = peerClient;
		peerClient = null;
		if (client != null) {
			client.taskQueue.execute(new Runnable() {
				@Override
				public void run() {
					try {
						client.taskQueue.execute(new CaptureStopper(client));
						if (client.activeConnection != null) {
							PeerConnectionClient.closeCall(client, client.activeConnection.getCallId());
						}
						if (client.standbyConnection != null) {
							PeerConnectionClient.closeCall(client, client.standbyConnection.getCallId());
						}
					} catch (RuntimeException e) {
						Log.e(TAG, "media not closed", e);
					}
					client.taskQueue.release();
				}
			});
		}
	}

	/** The camera capturer of a video call (front camera first). */
	public VideoCapturer createVideoCapturer() {
		return new CameraCapturer();
	}

	// CallEventListener: the SIP side's updates, on its threads

	@Override
	public void onCallUpdate(final ISipCall call, final int state, final int statusCode, final boolean incoming) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateCall(call, state, statusCode);
			}
		});
	}

	public void updateCall(ISipCall call, int state, int statusCode) {
		if (pagesFragment == null) {
			return;
		}
		if (state == AbstractSipCall.STATE_DISCONNECTED) {
			pagesFragment.removeCall(call.getId());
			if (ringingCall != null && ringingCall.getId() == call.getId()) {
				ringingCall = null;
				screenLock.setVisibility(View.GONE);
			}
			if (statusCode >= 300 && statusCode != 487) {
				Toast.makeText(this, getEndReason(statusCode), Toast.LENGTH_LONG).show();
			}
			closeMedia(call.getId());
			if (pagesFragment.calls.isEmpty()) {
				finishCall();
			}
		} else {
			pagesFragment.putCall(call);
			if (state == AbstractSipCall.STATE_INCOMING && call.isIncoming() && ringingCall == null && !finishing) {
				// another call comes in while this screen is open: it rings on the screen lock
				ringingCall = call;
				screenLock.setVisibility(View.VISIBLE);
				screenLock.setVideoEnabled(call.isVideo());
			}
			if (state == AbstractSipCall.STATE_CONFIRMED) {
				runOnUiThread(new AudioRouteUpdater(this, call));
				applyRemoteAnswer(call);
			}
		}
		pagesFragment.refreshPages();
		callFragment.bindCall(pagesFragment.getSelectedCall());
	}

	public String getEndReason(int statusCode) {
		switch (statusCode) {
			case 404:
				return getString(R.string.calls_end_not_found);
			case 486:
			case 600:
				return getString(R.string.calls_end_busy);
			case 403:
				return getString(R.string.calls_end_forbidden);
			case 480:
			case 408:
				return getString(R.string.calls_end_unavailable);
			default:
				return getString(R.string.calls_end_failed, statusCode);
		}
	}

	/** The callee's answer: its SDP becomes the remote description of the call's connection. */
	public void applyRemoteAnswer(final ISipCall call) {
		final PeerConnectionClient client = peerClient;
		if (client == null || call.isIncoming()) {
			return;
		}
		client.taskQueue.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String sdp = SipRTCClient.onIncomingUiConnected(call.getId());
					SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(sdp);
					parser.setType(SessionDescription.Type.ANSWER);
					parser.setCallId(call.getId());
					if (client.activeConnection != null && client.activeConnection.getLocalDescription() != null) {
						new RemoteSdpHandler(client, parser, call.getId(), false).run();
					}
				} catch (RuntimeException e) {
					Log.e(TAG, "answer not applied", e);
				}
			}
		});
	}

	public void closeMedia(final int callId) {
		final PeerConnectionClient client = peerClient;
		if (client == null) {
			return;
		}
		client.taskQueue.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (client.getConnectionForCall(callId) != null) {
						PeerConnectionClient.closeCall(client, callId);
					}
				} catch (RuntimeException e) {
					Log.e(TAG, "media of call " + callId + " not closed", e);
				}
			}
		});
	}

	public void finishCall() {
		if (finishing) {
			return;
		}
		finishing = true;
		if (audioManager != null) {
			audioManager.close(this);
			audioManager = null;
		}
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, FINISH_DELAY_MS);
	}

	public void showCallError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		if (sipClient == null || sipClient.callHolder.size() == 0) {
			finishCall();
		}
	}

	// call controls

	/** Hold (true) or resume (false) of a call; the call's flag of the controls. */
	public void setCallFlag(int callId, boolean hold) {
		sipClient.setCallHold(callId, hold);
		ISipCall call = sipClient.callHolder.getCall(callId);
		if (call != null) {
			call.setHeld(hold);
			updateCall(call, call.getState(), call.getStatusCode());
		}
		final PeerConnectionClient client = peerClient;
		if (client != null && client.activeConnection != null) {
			client.taskQueue.execute(new Runnable() {
				@Override
				public void run() {
					client.activeConnection.holdStream(hold);
				}
			});
		}
	}

	/** Hangs up one call. */
	public void removeCall(int callId) {
		sipClient.hangupCall(callId);
	}

	public void transferCall(int callId, SipUri target) {
		sipClient.transferCall(callId, target);
	}

	public void setMicrophoneMuted(boolean muted) {
		if (audioManager != null) {
			audioManager.setMicrophoneMute(muted);
		}
		ISipCall call = pagesFragment.getSelectedCall();
		if (call != null) {
			call.setMuted(muted);
		}
	}

	public void setSpeakerOn(boolean on) {
		speakerOn = on;
		if (audioManager != null) {
			audioManager.setAudioDevice(on ? AppRTCAudioManager.AudioDevice.SPEAKER_PHONE : AppRTCAudioManager.AudioDevice.EARPIECE);
		}
	}

	/** Turns the selected call's local video on or off (re-INVITE). */
	public void setVideoEnabled(boolean enabled) {
		ISipCall call = pagesFragment.getSelectedCall();
		if (call == null) {
			return;
		}
		final PeerConnectionClient client = peerClient;
		if (!enabled && client != null && client.videoCapturer != null) {
			// the camera stops first, then the other side is re-INVITEd without video
			client.taskQueue.execute(new CaptureStopper(client));
		} else {
			sipClient.execute(new SipRTCClient.StopCallTask(sipClient, call.getId(), enabled));
		}
		if (enabled && client != null) {
			client.videoCallEnabled = true;
			client.scheduleReinvite(true);
		}
	}

	public void switchCamera() {
		final PeerConnectionClient client = peerClient;
		if (client != null) {
			client.taskQueue.execute(new CameraSwitcher(client));
		}
	}

	// PeerConnectionClient callbacks (on its task thread)

	@Override
	public void onChannelClosed() {
		AppLog.Logger.info("CallActivity media channel closed");
	}

	@Override
	public void onVideoStateChanged(final boolean enabled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ISipCall call = pagesFragment.getSelectedCall();
				if (call != null) {
					updateVideoState(call.getId(), enabled);
				}
			}
		});
	}

	public void onPeerConnectionError(final String message) {
		AppLog.Logger.warn("CallActivity media error: " + message);
	}

	public void onPeerConnectionStatsReady(StatsReport[] reports) {
		AppLog.Logger.debug("CallActivity stats: " + reports.length + " report(s)");
	}

	public void onConnectionClosed(int callId) {
		AppLog.Logger.info("CallActivity media of call " + callId + " closed");
	}

	/** The connections were swapped: the call on the active one is shown. */
	public void onCallSwitched(int callId) {
		for (java.util.Map.Entry<Integer, ISipCall> entry : pagesFragment.calls.entrySet()) {
			if (entry.getValue().getId() == callId) {
				pagesFragment.selectedIndex = entry.getKey();
			}
		}
		pagesFragment.refreshPages();
		callFragment.bindCall(pagesFragment.getSelectedCall());
	}

	/**
	 * The call's local description is ready: its session version is kept, and a hold or re-INVITE
	 * description is sent to the other side.
	 */
	public void onLocalDescriptionSet(PeerConnection.CallState state, final int callId, SessionDescription description) {
		if (description != null && sipClient != null) {
			try {
				SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(description.description);
				sipClient.sessionVersions.put(parser.getOriginId(), parser.getOriginVersion());
			} catch (RuntimeException e) {
				Log.w(TAG, "local description not parsed", e);
			}
		}
		if (sipClient == null || callId < 0) {
			return;
		}
		if (state == PeerConnection.CallState.SENDING_REINVITE || state == PeerConnection.CallState.UPDATE) {
			sipClient.execute(new Runnable() {
				@Override
				public void run() {
					app.contact.service.SipService.setVideoEnabled(callId);
				}
			});
		}
	}

	/** Hold state of a call as its media reports it (local hold: sendonly, remote hold: recvonly). */
	public void onMediaStateChanged(final boolean stable, final int callId, final boolean localHold, final boolean remoteHold) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!stable || sipClient == null) {
					return;
				}
				ISipCall call = sipClient.callHolder.getCall(callId);
				if (call != null) {
					call.setHeld(localHold || remoteHold);
					updateCall(call, call.getState(), call.getStatusCode());
				}
			}
		});
	}

	/** The other side offered a new session (another fingerprint): the connection starts over. */
	public void handleNewSdpSession(int callId, SessionDescriptionParser parser) {
		ISipCall call = sipClient != null ? sipClient.callHolder.getCall(callId) : null;
		boolean video = parser.getVideoSdp() != null && parser.getVideoSdp().getPort() != 0;
		closeMedia(callId);
		startMedia(new RtcConfig(sipClient.iceServers, true, AbstractSipCall.TYPE_INCOMING, callId, video, parser,
				call != null && call.getUri().dtlsEnabled));
	}

	public void updateVideoState(int callId, boolean enabled) {
		ISipCall call = sipClient != null ? sipClient.callHolder.getCall(callId) : null;
		if (call instanceof AbstractSipCall) {
			((AbstractSipCall) call).video = enabled;
		}
		if (callFragment != null && call != null) {
			callFragment.bindCall(pagesFragment.getSelectedCall());
		}
	}
}
