package com.jalvatra.calling;

import android.os.Parcel;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

/**
 * State of one SIP call as the app sees it. States follow the SIP stack's invite session states
 * (see the STATE_ constants); the call type tells who started the call.
 */
public abstract class AbstractSipCall implements ISipCall {

	public static final int STATE_NULL = 0;
	public static final int STATE_CALLING = 1;
	public static final int STATE_INCOMING = 2;
	public static final int STATE_EARLY = 3;
	public static final int STATE_CONNECTING = 4;
	public static final int STATE_CONFIRMED = 5;
	public static final int STATE_DISCONNECTED = 6;

	/** Call types: answered from a SIP INVITE, dialed by this side, announced by a push. */
	public static final int TYPE_INCOMING = 0;
	public static final int TYPE_OUTGOING = 1;
	public static final int TYPE_PUSH = 2;

	public int callId;
	public SipUri remoteUri;
	public Contact contact;
	public int callType;
	public int state;
	public int statusCode;
	public int direction;
	public long startTime;
	public long connectTime;
	public long endTime;
	public boolean muted;
	public boolean held;
	public boolean video;
	public boolean answered;
	public boolean remote;
	public boolean encrypted;

	protected AbstractSipCall(int callId, SipUri remoteUri, Contact contact, int callType) {
		this.callId = callId;
		this.remoteUri = remoteUri;
		this.contact = contact;
		this.callType = callType;
		this.startTime = System.currentTimeMillis();
		this.state = callType == TYPE_OUTGOING ? STATE_CALLING : STATE_INCOMING;
	}

	protected AbstractSipCall(Parcel in) {
		callId = in.readInt();
		remoteUri = in.readParcelable(SipUri.class.getClassLoader());
		contact = in.readParcelable(Contact.class.getClassLoader());
		callType = in.readInt();
		state = in.readInt();
		statusCode = in.readInt();
		direction = in.readInt();
		startTime = in.readLong();
		connectTime = in.readLong();
		endTime = in.readLong();
		boolean[] flags = new boolean[6];
		in.readBooleanArray(flags);
		muted = flags[0];
		held = flags[1];
		video = flags[2];
		answered = flags[3];
		remote = flags[4];
		encrypted = flags[5];
	}

	/** Ends the call: hangs it up (or refuses it while it rings) on the SIP stack. */
	public abstract void end();

	/**
	 * The state the SIP stack reports for the call now, or -1 when the stack no longer knows it.
	 */
	public abstract int getCallType() throws CallException;

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(callId);
		dest.writeParcelable(remoteUri, flags);
		dest.writeParcelable(contact, flags);
		dest.writeInt(callType);
		dest.writeInt(state);
		dest.writeInt(statusCode);
		dest.writeInt(direction);
		dest.writeLong(startTime);
		dest.writeLong(connectTime);
		dest.writeLong(endTime);
		dest.writeBooleanArray(new boolean[] {muted, held, video, answered, remote, encrypted});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean isMuted() {
		return muted;
	}

	@Override
	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	@Override
	public Contact getContact() {
		return contact;
	}

	@Override
	public long getConnectTime() {
		return connectTime;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public int getId() {
		return callId;
	}

	@Override
	public SipFormattedUri getUri() {
		return SipFormattedUri.fromUri(remoteUri);
	}

	@Override
	public boolean isEncrypted() {
		return encrypted;
	}

	@Override
	public boolean isHeld() {
		return held;
	}

	@Override
	public boolean isFinished() {
		return state == STATE_DISCONNECTED;
	}

	/** Milliseconds since the call connected; 0 for a call that never connected. */
	@Override
	public long getDuration() {
		if (connectTime == 0) {
			return 0;
		}
		return (endTime != 0 ? endTime : System.currentTimeMillis()) - connectTime;
	}

	@Override
	public void setHeld(boolean held) {
		this.held = held;
	}

	@Override
	public boolean isIncoming() {
		return callType != TYPE_OUTGOING;
	}

	@Override
	public int getType() {
		return callType;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public int getState() {
		return state;
	}

	/** Keeps the connect and end times with the state. */
	@Override
	public void setState(int state) {
		if (state == STATE_CONFIRMED && connectTime == 0) {
			connectTime = System.currentTimeMillis();
			answered = true;
		}
		if (state == STATE_DISCONNECTED && endTime == 0) {
			endTime = System.currentTimeMillis();
		}
		this.state = state;
	}

	@Override
	public boolean isConnected() {
		return state == STATE_CONFIRMED;
	}

	@Override
	public void setDirection(int newDirection) {
		direction = newDirection;
	}

	@Override
	public int getDirection() {
		return direction;
	}

	@Override
	public boolean isConference() {
		return false;
	}

	@Override
	public boolean isAnswered() {
		return answered;
	}

	@Override
	public boolean isRemote() {
		return remote;
	}

	@Override
	public boolean isVideo() {
		return video;
	}

	@Override
	public boolean isRinging() {
		return state == STATE_INCOMING || state == STATE_EARLY || state == STATE_CALLING;
	}

	@Override
	public String toString() {
		return "SipCall[id=" + getId() + ", uri=" + remoteUri + ", type=" + callType + ", state=" + state + "]";
	}
}
