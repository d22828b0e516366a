package com.jalvatra.sip;

import android.os.Parcelable;

import com.jalvatra.contacts.Contact;

/**
 * Extends Parcelable, so a call can be placed in a Parcel, for example inside an Intent or Bundle.
 */
public interface ISipCall extends Parcelable {

	/**
	 * Stores information about state of mute.
	 *
	 * @return true if is muted, false otherwise
	 */
	boolean isMuted();

	/**
	 * Sets state of mute.
	 *
	 * @param muted true if is muted, false otherwise
	 */
	void setMuted(boolean muted);

	/**
	 * Associated contact for current call.
	 *
	 * @return Contact object
	 */
	public Contact getContact();

	/**
	 *  Connect time of the call
	 */
	public long getConnectTime();

	/**
	 *  Start time of the call
	 */
	public long getStartTime();

	/**
	 * Returns call's id
	 *
	 * @return id of the call
	 */
	public int getId();

	/**
	 * Returns Uri for this phone call.
	 *
	 * @return URI of the destination
	 */
	public SipFormattedUri getUri();

	/**
	 * Determines if this phone call is encrypted.
	 *
	 * @return true if call might be encrypted, false otherwise.
	 */
	public boolean isEncrypted();

	/**
	 * Determines if this phone call is hold.
	 *
	 * @return true if call is hold, false otherwise.
	 */
	public boolean isHeld();

	/**
	 * Determines if this phone call has finished.
	 *
	 * @return true if call has finished, false otherwise.
	 */
	public boolean isFinished();

	/**
	 * Duration of the call
	 *
	 * @return duration of the call
	 */
	public long getDuration();

	/**
	 * Sets this phone call hold.
	 *
	 * @param held true if call should be set hold, false otherwise.
	 */
	public void setHeld(boolean held);

	/**
	 * Determines if this phone call is an incoming call.
	 *
	 * @return true if call is an incoming call, false otherwise.
	 */
	public boolean isIncoming();

	/**
	 * Returns current SIP type 
	 *
	 * @return current SIP type of the call
	 */
	public int getType();

	/**
	 * Returns SIP status code for current call
	 *
	 * @return SIP status code of the call
	 */
	public int getStatusCode();

	/**
	 * Returns state of the SIP call
	 *
	 * @return current state of the SIP call
	 */
	public int getState();
	
	/**
	 * Sets current state of the SIP call
	 *
	 * @param state
	 */
	public void setState(int state);
	
	/**
	 * Reports whether the call is currently connected.
	 */
	public boolean isConnected();

	/**
	 * Sets new direction for SIP call
	 *
	 * @param newDirection
	 */
	public void setDirection(int newDirection);
	
	/**
	 * Returns current direction for SIP call
	 *
	 * @return current direction for SIP call
	 */
	public int getDirection();
	
	/**
	 * Reports whether this call is part of a conference.
	 */
	public boolean isConference();
	
	/**
	 * Determines if this phone call has been answered at least once
	 *
	 * @return true if call has been answered, false otherwise.
	 */
	boolean isAnswered();
	boolean isRemote();
	public boolean isVideo();
	public boolean isRinging();

	/**
	 * Checked exception for call operations. It can carry either a message or a wrapped cause.
	 */
	class CallException extends Exception {
		public CallException(String detailMessage) {
			super(detailMessage);
		}

		public CallException(Throwable throwable) {
			super(throwable);
		}
	}
}
