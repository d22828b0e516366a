package app.contact.service;

import app.sip.SipException;
import app.sip.SipManager2;
import lib.voip.log.Logger;

/**
 * Runnable responsible for refreshing PJSIP account registration.
 * 
 */
public final class SipRefreshRunnable implements Runnable{
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		try {
			// Failures are only logged, so the caller gets no signal of them.
			SipManager2.registerAccount();
		} catch (SipException e) {
			Logger.logException(e);
		}
	}
}
