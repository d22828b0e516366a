/*
 * Call object for a parked call that the user can take. The constructor sets state 3 and starts a
 * 30 s Timer whose ParkingTask ends the call on the service executor, unless accept cancels the
 * timer first. accept dials a pick-up leg to user 9999 on the same server and passes the parking
 * slot to makeCallWithHeader. If the stack has no account yet, accept hands the dial to a
 * ParkingCallListener on the SIP manager and returns -1. end removes that listener and the timer.
 * The slot survives parceling.
 */
package unique.packagename.sip;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.calling.SipCall;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import app.contact.service.ServiceExecutor;
import app.contact.service.SipService;
import app.sip.core.ParkingCallListener;

import sip.base.AbstractSipManager;
import sip.base.SipManager2;
import lib.voip.log.AppLog;

import java.util.Timer;
import java.util.TimerTask;

import util.StringUtils;

import unique.packagename.VippieApplication;

public class ParkingSipCall extends SipCall {
	public String parkingSlot;
	public Timer timer;
	public SipManager2.SipListener listener;

	public ParkingSipCall(SipUri uri, Contact contact, int callType, String parkingSlot, boolean avpfEnabled) {
		super(-1, uri, contact, callType, avpfEnabled);

		this.parkingSlot = parkingSlot;
		setState(3);

		timer = new Timer();
		// If accept has not run after 30 000 ms, ParkingTask ends the call.
		timer.schedule(new ParkingTask(), 30 * 1000);
	}

	@Override
	public int accept(boolean enableEncryption) {
		// The timeout is cancelled first, so it cannot end the call while the pick-up leg is being
		// dialed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		AppLog.logger.debug("ParkingSipCall accept. Make parking call to:" + remoteUri.toUriString());
		// The pick-up leg keeps the parked call's domain, host and port and swaps only the user
		// part.
		SipUri parkUri = new SipUri("9999", remoteUri.domain, remoteUri.host, remoteUri.port);
		int result;

		// A negative account id means the stack is not ready, so the listener dials later and -1
		// is returned for now.
		if (SipService.getAccountId() > -1) {
			AppLog.logger.debug("ParkingSipCall pjsip stack is ready, calling parking now");
			result = SipService.makeCallWithHeader(parkUri, enableEncryption, parkingSlot);
			cipherCallId = result;
		} else {
			AppLog.logger.debug("ParkingSipCall pjsip stack is not ready, registering callback");
			listener = new ParkingCallListener(this, enableEncryption, parkUri);
			((AbstractSipManager) VippieApplication.getSipManager()).addListener(listener);
			result = -1;
		}

		return result;
	}

	@Override
	public void end() {
		// The deferred-dial listener is removed first, so it cannot dial after the call has ended.
		unregisterListener();

		super.end();
		
		AppLog.logger.debug("ParkingSipCall end");

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	public final void unregisterListener() {
		if (listener != null) {
			((AbstractSipManager) VippieApplication.getSipManager()).removeListener(listener);
			AppLog.logger.error("ParkingSipCall unregistering listener");
		}
	}
	
	/**
	 * run is called on the Timer thread, so end is posted to the service executor rather than
	 * called there.
	 */
	public class ParkingTask extends TimerTask {
		@Override
		public void run() {
			((ServiceExecutor) StringUtils.getServiceMarker()).enqueue(new Runnable() {

				@Override
				public void run() {
					end();
				}
				
			});
		}
	}

	@Override
	public int getCallType() throws CallException {
		// -1 (no call) until the pick-up leg is dialed, then the stack's state of that leg
		return super.getCallType();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "Parking" + super.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// parkingSlot is written after the parent's fields, and the Parcel constructor must read
		// them in that same order.
		super.writeToParcel(dest, flags);
		dest.writeString(parkingSlot);
	}

	public static final Parcelable.Creator<ParkingSipCall> CREATOR = new Parcelable.Creator<ParkingSipCall>() {
		@Override
		public ParkingSipCall createFromParcel(Parcel in) {
			return new ParkingSipCall(in);
		}

		@Override
		public ParkingSipCall[] newArray(int size) {
			return new ParkingSipCall[size];
		}
	};

	/**
	 * Unlike the main constructor, this one sets no state and starts no timeout timer.
	 */
	public ParkingSipCall(Parcel source) {
		super(source);
		parkingSlot = source.readString();
	}
}
