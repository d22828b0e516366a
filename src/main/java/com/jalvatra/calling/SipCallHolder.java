package com.jalvatra.calling;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import d.g.rtc.CallEventListener;
import lib.voip.log.AppLog;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;

/**
 * The calls a SipRTCClient serves, by call id, with the media each of them has on. Every change
 * is reported to the client's CallEventListener.
 */
public class SipCallHolder {

	public enum MediaType {
		AUDIO_LOCAL, AUDIO_REMOTE, VIDEO_LOCAL, VIDEO_REMOTE
	}

	/** Local broadcast sent when a call leaves the holder; extras: call id, call type. */
	public static final String ACTION_CALL_REMOVED = SipCallHolder.class.getName() + ".CALL_REMOVED";
	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final String EXTRA_CALL_TYPE = "EXTRA_CALL_TYPE";

	public final Map<Integer, ISipCall> calls = new ConcurrentHashMap<Integer, ISipCall>();
	public final Map<Integer, Set<MediaType>> media = new ConcurrentHashMap<Integer, Set<MediaType>>();
	public final CallEventListener listener;

	public SipCallHolder(CallEventListener listener) {
		this.listener = listener;
	}

	public ISipCall getCall(int callId) {
		return calls.get(callId);
	}

	public void addCall(ISipCall call) {
		calls.put(call.getId(), call);
		Set<MediaType> enabled = EnumSet.of(MediaType.AUDIO_LOCAL, MediaType.AUDIO_REMOTE);
		if (call.isVideo()) {
			enabled.add(MediaType.VIDEO_LOCAL);
			enabled.add(MediaType.VIDEO_REMOTE);
		}
		media.put(call.getId(), enabled);
		notifyListener(call);
	}

	/** Stores the state the stack reports; a disconnected call leaves the holder. */
	public void setCallState(int callId, int state) {
		ISipCall call = calls.get(callId);
		if (call == null || call.getState() == state) {
			return;
		}
		call.setState(state);
		notifyListener(call);
	}

	public void removeCall(ISipCall call, int callType, Context context) {
		if (calls.remove(call.getId()) == null) {
			return;
		}
		media.remove(call.getId());
		if (!call.isFinished()) {
			call.setState(AbstractSipCall.STATE_DISCONNECTED);
		}
		notifyListener(call);
		if (context != null) {
			logCall(call, context);
			Intent intent = new Intent(ACTION_CALL_REMOVED);
			intent.putExtra(EXTRA_CALL_ID, call.getId());
			intent.putExtra(EXTRA_CALL_TYPE, callType);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * Writes the ended call to the call log (events provider): who, direction, missed (subtype 1:
	 * an incoming call never answered), length in seconds (data1), paid route (pay).
	 */
	public static void logCall(ISipCall call, Context context) {
		SipFormattedUri uri = call.getUri();
		if (uri == null || uri.getUser() == null) {
			return;
		}
		CallEventData event = new CallEventData();
		event.number = uri.getUser();
		Contact contact = call.getContact();
		event.name = contact != null && contact.displayName != null ? contact.displayName
				: TextUtils.isEmpty(uri.displayName) ? null : uri.displayName;
		event.direction = call.isIncoming() ? EventData.DIRECTION_INCOMING : EventData.DIRECTION_OUTGOING;
		event.subtype = call.isIncoming() && !call.isAnswered() ? 1 : 0;
		event.pay = uri.paid ? 1 : 0;
		event.timestamp = call.getStartTime();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(call.getStartTime());
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		event.date = day.getTimeInMillis();
		event.setValue("data1", String.valueOf(call.getDuration() / 1000));
		try {
			event.save(context, true);
		} catch (RuntimeException e) {
			AppLog.Logger.warn("Call not logged: " + e);
		}
	}

	/** The call's type: incoming, outgoing or push (AbstractSipCall.TYPE_*). */
	public int getCallType(ISipCall call) {
		return call.getType();
	}

	public boolean isMediaEnabled(int callId, MediaType type) {
		Set<MediaType> enabled = media.get(callId);
		return enabled != null && enabled.contains(type);
	}

	/** Turns one medium of the call with that remote URI on or off. */
	public void setMediaEnabled(SipFormattedUri uri, MediaType type, boolean enabled) {
		for (ISipCall call : calls.values()) {
			if (uri != null && uri.equals(call.getUri())) {
				Set<MediaType> set = media.get(call.getId());
				if (set == null) {
					continue;
				}
				boolean changed = enabled ? set.add(type) : set.remove(type);
				if (changed) {
					notifyListener(call);
				}
			}
		}
	}

	public int size() {
		return calls.size();
	}

	private void notifyListener(ISipCall call) {
		if (listener != null) {
			listener.onCallUpdate(call, call.getState(), call.getStatusCode(), call.isIncoming());
		}
	}
}
