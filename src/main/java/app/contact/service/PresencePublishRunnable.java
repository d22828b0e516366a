/*
 * Publishes the user's presence status and text for the current SIP account through the PJSIP
 * wrapper when run. The fields are fixed at construction, so one instance always publishes one
 * state.
 */
package app.contact.service;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import app.sip.SipManager2;
import lib.voip.log.Logger;

/**
 * Runnable responsible for presence publishing over service.
 * 
 */
public final class PresencePublishRunnable implements Runnable{
	/** Presence status. */
	public final int presenceStatus;

	/** Presence text. */
	public final String presenceText;

	/**
	 * Constructor.
	 * 
	 * @param presenceStatus
	 *            presence status
	 * @param presenceText
	 *            presence text
	 */
	public PresencePublishRunnable(int presenceStatus, String presenceText) {
		super();
		this.presenceStatus = presenceStatus;
		this.presenceText = presenceText;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		int status;
		// If SIP is not initialized, nothing is published and -1 is logged as the status.
		if (!SipManager2.initialized) {
			Logger.warn("PJSIPManager not inited - ignoring publishMyPresence");
			status = -1;
		} else {
			// Holding the shared SipManager2 lock keeps the native call from overlapping other
			// code that synchronizes on it.
			synchronized (SipManager2.lock) {
				status=PJSIPWrapper.publishMyPresence(SipManager2.accountId, presenceStatus, presenceText);
			}
		}
		// The format takes the call result first, then the requested status, then the text.
		Logger.verbose(String.format("SipService presence published (%d) status: %d text: %s", status, presenceStatus,
				presenceText));
	}
}
