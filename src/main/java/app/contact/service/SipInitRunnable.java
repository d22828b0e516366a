/*
 * On its first run this brings up SIP for the app, and on later runs it re-registers instead.
 * Either path then posts a broadcast on the service handler that tells which path ran. The first
 * run acquires Wi-Fi locks, registers the deinit receiver once, creates the PJSIP wrapper, and
 * then initializes and registers SipManager2. A SipException from any step is logged and skips the
 * remaining steps, including the broadcast.
 */
package app.contact.service;

import android.content.IntentFilter;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import app.sip.SipException;
import app.sip.SipManager2;
import lib.voip.log.Logger;

/**
 * Runnable responsible for initing PJSIP for all app. If it's already inited it does registration.
 * 
 */
public final class SipInitRunnable implements Runnable {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		SipManager2.appContext = SipService.appContext.getApplicationContext();

		Logger.verbose("SipService: Initializing...");
		try {
			// Check if inited
			boolean inited;
			// The flag is read under the SipService class lock.
			synchronized (SipService.class) {
				inited = SipManager2.initialized;
			}

			if (inited) {
				// Check if registered
				if (!SipManager2.isRegistered()) {
					SipManager2.register();
				}

				Logger.warn("SipService: Already inited");

				SipManager2.registerAccount();

				SipService.serviceHandler.post(new BroadcastRunnable("com.callmama.rcs.SERVICE_ALREADY_INITED"));
			} else {
				SipService.acquireWifiLocks();

				// The null check keeps the receiver from being registered twice, and a failed
				// registration resets it to null so a later run tries again.
				if (SipService.deinitReceiver == null) {
					try {
						IntentFilter intentFilter = new IntentFilter();
						intentFilter.addAction(SipService.DEINIT_ACTION);

						SipService.deinitReceiver = new SipService.DeinitReceiver(this);
						SipService.appContext.registerReceiver(SipService.deinitReceiver, intentFilter);
					}
					catch (Exception e) {
						Logger.error("SipService error while registering receiver");
						SipService.deinitReceiver = null;
					}
				}

				PJSIPWrapper.create();
				
				// Initialize SipManager
				SipManager2.init(SipService.appContext.getApplicationContext());
				// Register SipManager
				SipManager2.register();

				Logger.info("SipService: Initialized");

				SipService.serviceHandler.post(new BroadcastRunnable("com.callmama.rcs.SERVICE_INITED"));
			}
		} catch (SipException e) {
			Logger.logException(e);
		}
		// This is logged whether or not a SipException occurred.
		Logger.verbose("SipService: Initializing - finished");
	}
}
