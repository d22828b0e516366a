/*
 * Base SIP manager that tracks registration state and passes events to a set of listeners.
 * handleStatus and handleRegistrationResult take a server status code, clear the registering flag,
 * set registered only for 200, save a was-registered flag, notify listeners with the new and
 * previous codes, then record the new code as lastStatus. A 408 then triggers restart, and a 403
 * opens a dialog activity.
 */
package sip.base;

import android.content.Intent;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

import app.settings.callbacks.AppSettings;

import lib.voip.log.AppLog;

import unique.packagename.VippieApplication;
import unique.packagename.features.DialogReceiver;

public abstract class AbstractSipManager implements SipManager2 {
	/**
	 * The set is copy-on-write, so listeners can be added or removed while a notification loop
	 * iterates, and a listener added twice is held once.
	 */
	public CopyOnWriteArraySet<SipListener> listeners = new CopyOnWriteArraySet<SipListener>();
	public int lastStatus;
	public boolean registering = false;
	public boolean registered = false;
	
	public void restart() throws TransportException {
		registering  = false;
	}
		
	public void notifyRegistered() {
		for(SipListener l : listeners) {
			l.onSipStarted(this);
		}
	}
	
	public void handleStatus(int code) {
		handleRegistrationResult(code, null);
	}
	
	/**
	 * Listeners receive the previous code because lastStatus is updated only after the loop. For
	 * example, a 403 that follows a 200 reaches them as (403, 200).
	 */
	public void handleRegistrationResult(int code, String reason) {
		String.format(
				"onRegistrationResult: %d |Extra info: %s, last status: %d ",
				code, reason, lastStatus);
		registering = false;
		registered = code == 200;
		if (registered) {
			AppSettings settings = (AppSettings) VippieApplication.getAccount();
			if (settings.settingsStore.setBoolean("settings_key_was_registered", true)) {
				settings.settingsStore.saveToDefaultPrefs();
				
				AppLog.LOG.v(String.format(
						"wasRegistered changed to: %b",
						true));
			} else {
				AppLog.LOG.warn("Couldn't save wasRegistered value in settings");
			}
		}

		for (SipListener l : listeners) {
			l.onRegistrationResult(this, code, lastStatus, reason);
		}
		
		lastStatus = code;
			
		if (code == 408) {  // 408 - Request Timeout
			try {
				restart();
			} catch (TransportException e) {
				Log.e("AbstractSipManager", "cannot restart transport");
			}
		} else if (code == 403) { // Forbidden 
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
			// application context rather than from an activity.
			Intent i = new Intent(VippieApplication.instance, DialogReceiver.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			VippieApplication.instance.startActivity(i);
		}
	}
	
	public void resetStatus() {
		lastStatus = 0;
		for (SipListener l : listeners) {
			l.onSipReset(this);
		}
	}

	public void addListener(SipListener listener) {
		if (listener != null)
			listeners.add(listener);
	}

	public void removeListener(SipListener listener) {
		if (listener != null)
			listeners.remove(listener);
	}
}
