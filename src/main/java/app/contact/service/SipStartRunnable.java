/*
 * Registers SIP through SipManager2 when run; a SipException is logged, not rethrown.
 */
package app.contact.service;

import app.sip.SipException;
import app.sip.SipManager2;
import lib.voip.log.Logger;

public final class SipStartRunnable implements Runnable {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		try {
			SipManager2.register();
		} catch (SipException e) {
			Logger.logException(e);
		}
	}
}
