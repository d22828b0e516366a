package com.jalvatra.calling;

import android.content.Context;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.contact.service.ServiceExecutor;
import app.contact.service.ServiceMarker;
import app.contact.service.SipService;
import app.settings.callbacks.AppSettings;
import app.sip.SipManager2;
import d.g.rtc.CallEventListener;
import d.g.rtc.CallHangupTask;
import d.g.rtc.CallStateTask;
import d.g.rtc.CallTransferTask;
import d.g.rtc.ErrorStateTask;
import d.g.rtc.HangupAllTask;
import d.g.rtc.SdpOfferTask;
import d.g.rtc.VideoMuteTask;
import lib.voip.log.AppLog;
import util.StringUtils;

/**
 * Joins the SIP stack's calls to the call screen: places, answers, ends, holds and transfers
 * calls through SipService on the service executor, keeps them in a SipCallHolder and turns the
 * stack's call events into updates of the CallEventListener (the CallActivity).
 */
public class SipRTCClient implements PJSIPWrapper.CallListener {

	private static final String TAG = "DirectRTCClient";

	/** Takes the stack's call events while no call screen has a client (starts the screen for an incoming call). */
	public static volatile PJSIPWrapper.CallListener idleListener;

	public enum ConnectionState {
		NEW, CONNECTED, CLOSED, ERROR
	}

	public final Context context;
	public final CallEventListener listener;
	public final SipCallHolder callHolder;
	public final Map<String, Long> sessionVersions = new HashMap<String, Long>();
	public final List<PeerConnection.IceServer> iceServers;
	public final ServiceMarker serviceMarker;
	public final ServiceMarker taskQueue;
	public volatile ConnectionState state = ConnectionState.NEW;
	/** Call events of the stack that came before their call joined the holder: call id to {state, status}. */
	public final Map<Integer, int[]> earlyEvents = new ConcurrentHashMap<Integer, int[]>();
	/** Set by SdpOfferTask when the incoming call is a parked call being picked up. */
	public final boolean[] parkingFlag = new boolean[1];

	public SipRTCClient(Context context, CallEventListener listener) {
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.callHolder = new SipCallHolder(listener);
		this.iceServers = createIceServers();
		this.serviceMarker = StringUtils.getServiceMarker();
		this.taskQueue = serviceMarker;
	}

	/** STUN on the SIP server, and the TURN server of the settings when there is one. */
	public static List<PeerConnection.IceServer> createIceServers() {
		List<PeerConnection.IceServer> servers = new ArrayList<PeerConnection.IceServer>();
		AppSettings settings = AppSettings.getInstance();
		String sipServer = settings.getSipServer();
		if (!StringUtils.isEmpty(sipServer)) {
			servers.add(new PeerConnection.IceServer("stun:" + sipServer));
		}
		String turnServer = settings.getTurnServer();
		if (!StringUtils.isEmpty(turnServer)) {
			servers.add(PeerConnection.IceServer.builder("turn:" + turnServer)
					.setUsername(settings.getUserName())
					.setPassword(settings.getPassword())
					.createIceServer());
		}
		return servers;
	}

	/** Starts taking the stack's call events. */
	public void connect() {
		PJSIPWrapper.setCallListener(this);
		state = ConnectionState.CONNECTED;
	}

	/** Ends every call and stops taking the stack's call events. */
	public void disconnect() {
		if (state == ConnectionState.CLOSED) {
			return;
		}
		execute(new HangupAllTask(this));
		PJSIPWrapper.setCallListener(idleListener);
		state = ConnectionState.CLOSED;
	}

	public void execute(Runnable task) {
		((ServiceExecutor) taskQueue).enqueue(task);
	}

	/** Dials the URI; the new call joins the holder, or an error is reported to the screen. */
	public void makeCall(final SipUri uri, final Contact contact, final boolean video) {
		execute(new Runnable() {
			@Override
			public void run() {
				int callId = SipService.makeCall(uri, video, false);
				if (callId < 0) {
					new ErrorStateTask(SipRTCClient.this, "Call to " + uri.getUser() + " failed").run();
					return;
				}
				SipCall call = new SipCall(callId, uri, contact, AbstractSipCall.TYPE_OUTGOING, false);
				call.cipherCallId = callId;
				call.video = video;
				addCall(call);
			}
		});
	}

	/**
	 * Takes a call into the holder and brings it to the stack's state: events that came before it
	 * joined are applied, else the state is read from the stack (CallStateTask).
	 */
	public void addCall(ISipCall call) {
		callHolder.addCall(call);
		int[] early = earlyEvents.remove(call.getId());
		if (early != null) {
			onCallState(call.getId(), early[0], early[1]);
		} else if (call instanceof AbstractSipCall && call.getId() >= 0) {
			execute(new CallStateTask(this, (AbstractSipCall) call, call.getId()));
		}
	}

	/** Answers the call with 200 (with or without video). */
	public void answerCall(final int callId, final boolean video) {
		execute(new Runnable() {
			@Override
			public void run() {
				ISipCall call = callHolder.getCall(callId);
				if (!(call instanceof SipCall)) {
					Log.w(TAG, "answerCall: no call " + callId);
					return;
				}
				SipCall sipCall = (SipCall) call;
				sipCall.video = video;
				int status = sipCall.accept(call.isEncrypted());
				if (status == -11) {
					new ErrorStateTask(SipRTCClient.this, "Answering the call failed").run();
				}
			}
		});
	}

	public void hangupCall(int callId) {
		execute(new CallHangupTask(this, callId));
	}

	public void hangupAll() {
		execute(new HangupAllTask(this));
	}

	public void transferCall(int callId, SipUri target) {
		execute(new CallTransferTask(this, callId, target));
	}

	public void setCallHold(final int callId, final boolean hold) {
		execute(new Runnable() {
			@Override
			public void run() {
				ISipCall call = callHolder.getCall(callId);
				if (call != null) {
					SipService.setCallHold(callId, hold);
					call.setHeld(hold);
					callHolder.setMediaEnabled(call.getUri(), SipCallHolder.MediaType.AUDIO_LOCAL, !hold);
				}
			}
		});
	}

	public void setRemoteVideoEnabled(int callId, boolean enabled) {
		execute(new VideoMuteTask(this, callId, enabled));
	}

	/** Hands the incoming call's offer to the screen (SdpOfferTask). */
	public void connectIncomingCall(ISipCall call) {
		execute(new SdpOfferTask(this, call, parkingFlag));
	}

	/**
	 * SIP has no message of its own for withdrawn ICE candidates: the connected calls are
	 * re-INVITEd so the other side gets the candidates that remain.
	 */
	public void sendRemoveCandidates() {
		for (ISipCall call : callHolder.calls.values()) {
			if (call.isConnected()) {
				SipService.setVideoEnabled(call.getId());
			}
		}
	}

	@Override
	public void onIncomingCall(int accountId, int callId, String from, boolean video) {
		SipCall call = new SipCall(callId, SipUri.parse(from), null, AbstractSipCall.TYPE_INCOMING, false);
		call.video = video;
		addCall(call);
	}

	@Override
	public void onCallState(int callId, int callState, int statusCode) {
		ISipCall call = callHolder.getCall(callId);
		if (call == null) {
			earlyEvents.put(callId, new int[] { callState, statusCode });
			return;
		}
		if (call instanceof AbstractSipCall) {
			((AbstractSipCall) call).statusCode = statusCode;
			if (callState == AbstractSipCall.STATE_DISCONNECTED) {
				endCallLocally(this, (AbstractSipCall) call, callId);
			} else {
				execute(new CallStateTask(this, (AbstractSipCall) call, callId));
			}
		}
	}

	/** Drops the call without signalling: the stack already ended it, or no longer knows it. */
	public static void endCallLocally(SipRTCClient client, AbstractSipCall call, int callId) {
		AppLog.Logger.info("SipRTCClient end call locally: " + callId);
		call.setState(AbstractSipCall.STATE_DISCONNECTED);
		SipCallHolder holder = client.callHolder;
		holder.removeCall(call, holder.getCallType(call), client.context);
	}

	public static void putJson(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** The SDP offer that came with the incoming call's INVITE. */
	public static String onIncomingUiConnected(int callId) {
		String sdp;
		synchronized (SipManager2.lock) {
			sdp = PJSIPWrapper.getRemoteSdp(callId);
		}
		if (sdp == null) {
			throw new IllegalStateException("no offer for call " + callId);
		}
		return sdp;
	}

	/**
	 * Stops the call's local video: the other side is re-INVITEd without it.
	 */
	public static class StopCallTask implements Runnable {
		public final SipRTCClient client;
		public final int callId;
		public final boolean video;

		public StopCallTask(SipRTCClient client, int callId, boolean video) {
			this.client = client;
			this.callId = callId;
			this.video = video;
		}

		@Override
		public void run() {
			ISipCall call = client.callHolder.getCall(callId);
			if (call == null) {
				return;
			}
			if (call instanceof AbstractSipCall) {
				((AbstractSipCall) call).video = video;
			}
			client.callHolder.setMediaEnabled(call.getUri(), SipCallHolder.MediaType.VIDEO_LOCAL, video);
			if (call.isConnected()) {
				SipService.setVideoEnabled(callId);
			}
		}
	}
}
