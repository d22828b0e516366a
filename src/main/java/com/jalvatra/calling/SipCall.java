package com.jalvatra.calling;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.contacts.Contact;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import app.contact.service.SipService;
import app.sip.SipManager2;
import lib.voip.log.AppLog;

/**
 * A call of the SIP stack. callId is the id the call was created with (-1 for a call that is
 * still to be dialed); cipherCallId is the stack's id of the leg this side dialed.
 */
public class SipCall extends AbstractSipCall {

	public int cipherCallId = -1;
	public boolean avpfEnabled;

	public SipCall(int callId, SipUri remoteUri, Contact contact, int callType, boolean avpfEnabled) {
		super(callId, remoteUri, contact, callType);
		this.avpfEnabled = avpfEnabled;
	}

	public SipCall(Parcel in) {
		super(in);
		cipherCallId = in.readInt();
		avpfEnabled = in.readInt() != 0;
	}

	@Override
	public int getId() {
		return callId != -1 ? callId : cipherCallId;
	}

	/**
	 * Answers the ringing call with 200. Returns SipService.acceptCall's status: -10 when the
	 * answer was sent, -11 when the stack refused it.
	 */
	public int accept(boolean enableEncryption) {
		encrypted = enableEncryption;
		int status = SipService.acceptCall(getId(), video);
		AppLog.Logger.info("SipCall accept id:" + getId() + " status:" + status);
		if (status == -10) {
			setState(STATE_CONNECTING);
		}
		return status;
	}

	/**
	 * A ringing incoming call is refused with 486, any other call is hung up. The call is
	 * disconnected afterwards whatever the stack answers.
	 */
	@Override
	public void end() {
		if (isFinished()) {
			return;
		}
		int id = getId();
		if (id >= 0) {
			if (isIncoming() && !answered && state != STATE_CONNECTING) {
				SipService.rejectCall(id);
			} else {
				SipService.hangupCall(id);
			}
		}
		AppLog.Logger.info("SipCall end " + this);
		setState(STATE_DISCONNECTED);
	}

	@Override
	public int getCallType() throws CallException {
		if (!SipManager2.initialized) {
			throw new CallException("SIP stack is not running");
		}
		int id = getId();
		if (id < 0) {
			return -1;
		}
		int stackState;
		synchronized (SipManager2.lock) {
			stackState = PJSIPWrapper.getCallState(id);
		}
		if (stackState < 0 || stackState == STATE_DISCONNECTED) {
			return -1;
		}
		return stackState;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(cipherCallId);
		dest.writeInt(avpfEnabled ? 1 : 0);
	}

	public static final Parcelable.Creator<SipCall> CREATOR = new Parcelable.Creator<SipCall>() {
		@Override
		public SipCall createFromParcel(Parcel in) {
			return new SipCall(in);
		}

		@Override
		public SipCall[] newArray(int size) {
			return new SipCall[size];
		}
	};
}
