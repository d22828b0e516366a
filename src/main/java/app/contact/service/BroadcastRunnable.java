package app.contact.service;

import android.content.Intent;

/**
 * Runnable responsible for broadcasting confirmation intent from service.
 * 
 */
public final class BroadcastRunnable implements Runnable{
	/** Std broadcast action */
	public final String action;
	
	/**
	 * Constructor.
	 * 
	 * @param action broadcast intent action
	 */
	public BroadcastRunnable(String action) {
		this.action = action;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		Intent intent = new Intent(action);
		// The intent carries only the action, so any receiver registered for that action gets it.
		SipService.appContext.sendBroadcast(intent);
	}
}
