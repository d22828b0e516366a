/*
 * Singleton SIP manager that ties the SipService stack to app broadcasts, messaging, voicemail and
 * web presence. open starts presence and initialises the service. It then sets the static
 * activeContext, registers the registration-state and accounts receivers and tells listeners they
 * are attached. onServiceConnected repeats those attach steps. register posts a stack refresh and,
 * when the setting allows, registers the voicemail receiver on activeContext, so it needs a prior
 * open. Registration outcomes go through handleRegistrationResult, or handleStatus on restart.
 * deinit undoes open step by step, clears activeContext and reports onDetached. shutdown
 * unregisters first.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Iterator;

import app.contact.service.SipBinder;
import app.contact.service.SipRefreshRunnable;
import app.contact.service.SipService;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;
import app.sip.core.SipAudioManager;
import app.sip.core.VoiceMessageReceiver;

import sip.base.AbstractSipManager;
import sip.base.SipManager2;
import sip.base.SipManager2.SipListener;
import sip.base.SipManager2.TransportException;
import sip.base.SipRegistrationListener;
import lib.voip.log.AppLog;

import app.core.presence.web.LastActiveTask;
import app.core.presence.web.WebPresenceManager;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;

public class SipManager extends AbstractSipManager {

	/**
	 * Logs each broadcast it receives, plus a warning, and takes no other action.
	 */
	public static class SipServiceReceiver extends BroadcastReceiver {
		public SipServiceReceiver() {

		}

		public void onReceive(Context context, Intent intent) {
			AppLog.logger.debug("SipManager service broadcast received: " + intent);

			AppLog.logger.warn("SipManager: no bind handler set");
		}
	}

	/**
	 * Passes the state and info text from each REGSTATE_CHANGED broadcast to
	 * handleRegistrationResult. openReceivers registers it.
	 */
	public BroadcastReceiver regStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();
			int state = data.getInt("EXTRA_REGSTATE");
			String message = data.getString("EXTRA_REGSTATE_INFO");

			handleRegistrationResult(state, message);
		}
	};

	/**
	 * Every broadcast this receives, whatever its extras, tells each listener that SIP has
	 * stopped.
	 */
	public BroadcastReceiver accountsReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Iterator<SipListener> it = listeners.iterator();
			
			while (it.hasNext()) {
				SipListener listener = it.next(); 
				listener.onSipStopped(SipManager.this);
			}
		}
	};

	/**
	 * On connect, this runs the same attach steps as open: set activeContext, open receivers,
	 * notifyRegistered. On disconnect, it runs the full deinit.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			AppLog.logger.info("ISipService: Connected");

			// A null binder throws before any receiver is opened or any listener is notified.
			if ( ((SipBinder) service) == null ) {
				throw new NullPointerException();
			}

			activeContext = context;

			openReceivers();

			notifyRegistered();
		}

		public void onServiceDisconnected(ComponentName className) {
			AppLog.logger.warn("ISipService: Disconnected");
			deinit();
		}
	};

	public final Context context;

	public SipAudioManager sipStack; // sip stack interface
	public SipMessagesManager messagesManager;
	public VoiceMessageReceiver mwiManager;
	public SipRegistrationListener presenceManager;
	/**
	 * When open was given true, register leaves the registering flag as it is.
	 */
	public boolean opening;

	public static SipManager instance;
	/**
	 * Set by open and onServiceConnected and cleared by deinit. register and deinit use it for the
	 * voicemail receiver.
	 */
	public static Context activeContext;

	/**
	 * Built once, under the class lock, from the application instance. Later calls return the same
	 * object.
	 */
	public static SipManager2 getInstance() {
		synchronized (SipManager.class) {
			if (instance == null) {
				instance = new SipManager(VippieApplication.instance);
			}
		}

		return instance;
	}

	public SipManager(Context context) {

		AppLog.logger.info("SipManager.create()");

		this.context = context;
		this.sipStack = new SipAudioManager(context);
		this.messagesManager = new SipMessagesManager();
		this.mwiManager = new VoiceMessageReceiver();
		this.presenceManager = new WebPresenceManager(this.context);
		// Presence and avatar handling are listeners from construction, so they get every attach,
		// detach and stop event.
		this.addListener(this.presenceManager);
		this.addListener(AvatarManager.getInstance());
	}

	@Override
	public synchronized void restart() throws TransportException {
		AppLog.logger.debug("SipManager - networkChanged...");

		try {
			SipService.resetPjsip();
			registering = false;
		} catch (Exception e) {
			handleStatus(0);
			throw new TransportException(e);
		}
		handleStatus(0);
	}

	/**
	 * Returns early without internet. The refresh is only posted to the service handler, so
	 * registration finishes later, and the "registered" log line means the job was posted.
	 */
	public void register() throws TransportException {
		synchronized (this) {
			if (!VippieApplication.isInternetAvailable()) {
				AppLog.logger.warn("SipManager - register call ignored, internet connection not available");
				return;
			}

			if (!opening) {
				registering = true;
			}
		}

		try {
			AppLog.logger.debug("SipManager calling sip stack registration...");
			super.resetStatus();
			SipService.serviceHandler.post(new SipRefreshRunnable());
			AppLog.logger.debug("SipManager sip stack registered");

			// voicemail notifications stay on unless the setting turns them off
			SettingsStore.Setting voicemailSetting = AppSettings.getInstance().settingsStore.settings.get("settings_voicemail_enabled");
			if (voicemailSetting != null ? voicemailSetting.getBoolean() : true) {
				// This needs activeContext from open. An exception here, as anywhere in this try
				// block, reports result -1 and is rethrown.
				SipManager.activeContext.registerReceiver(this.mwiManager.receiver, new IntentFilter("com.callmama.rcs.MWI"), Context.RECEIVER_NOT_EXPORTED);
			}
		} catch (Exception e) {
			handleRegistrationResult(-1, null);
			throw new TransportException(e);
		}
	}

	/**
	 * Each teardown step has its own try, so one failure does not stop the rest. Receivers that
	 * were never registered raise IllegalArgumentException, which is logged only at debug level.
	 */
	public void deinit() {
		handleRegistrationResult(0, null);

		try {
			this.messagesManager.onStop();
		} catch (Exception e) {
			AppLog.logger.error(e);
		}

		try {
			WebPresenceManager webPresence = (WebPresenceManager) this.presenceManager;
			// One last last-active update is queued 4000 ms ahead before presence updates stop.
			webPresence.scheduler.schedule("setLastActive", 4000L, new LastActiveTask(webPresence));
			webPresence.stopUpdates();
		} catch (Exception e) {
			AppLog.logger.error(e);
		}

		try {
			VoiceMessageReceiver mwi = this.mwiManager;
			Context mwiContext = SipManager.activeContext;
			// The voicemail count goes to 0 even if unregistering the receiver then fails.
			mwi.voiceMessagesCount = 0;
			try {
				mwiContext.unregisterReceiver(mwi.receiver);
			} catch (Exception e) {
				Log.w("SipMwiManager", "Cannot unregister receiver" + e);
			}
		} catch (Exception e) {
			AppLog.logger.error(e);
		}
		
		try {
			this.context.unregisterReceiver(regStateReceiver);
		} catch (IllegalArgumentException e) {
			AppLog.logger.debug("Reciver was not registered");
		} catch (Exception e) {
			AppLog.logger.error(e);
		}

		try {
			this.context.unregisterReceiver(accountsReceiver);
		} catch (IllegalArgumentException e) {
			AppLog.logger.debug("Reciver was not registered");
		} catch (Exception e) {
			AppLog.logger.error(e);
		}

		try {
			this.context.unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			AppLog.logger.debug("SipManager Unbinding is not possible");
		} catch (Exception e) {
			AppLog.logger.error(e);
		}

		int delay = 1000;
		AppLog.logger.debug(String.format("SipManager deinit service in %d ms", delay));

		// After unbinding, the service is told by broadcast to deinit itself after 1000 ms.
		context.sendBroadcast(SipService.createDeinitIntent(delay));
		// activeContext is cleared only after the voicemail step above has used it.
		activeContext = null;

		this.registering = false;

		Iterator<SipListener> it = listeners.iterator();
		while (it.hasNext()) {
			SipListener listener = it.next();
			listener.onDetached(this);
		}
	}

	/**
	 * Called by both open and onServiceConnected. A receiver that fails to register only logs a
	 * warning, and listeners still get onAttached.
	 */
	public void openReceivers() {
		AppLog.logger.debug("SipManager onOpen");

		try {
			IntentFilter intentfilter = new IntentFilter("com.callmama.rcs.REGSTATE_CHANGED");
			context.registerReceiver(regStateReceiver, intentfilter, Context.RECEIVER_NOT_EXPORTED);
			AppLog.logger.debug("SipManager registered regStateReceiver");
		} catch (Exception e) {
			AppLog.logger.warn("SipManager regStateReceiver registration error: " + e);
		}

		try {
			IntentFilter intentfilter = new IntentFilter("com.callmama.rcs.SIP_ACOUNTS_MSG");
			context.registerReceiver(accountsReceiver, intentfilter, Context.RECEIVER_NOT_EXPORTED);
			AppLog.logger.debug("SipManager registered regStateReceiver");
		} catch (Exception e) {
			AppLog.logger.warn("SipManager accountsReceiver registration error: " + e);
		}

		Iterator<SipListener> it = listeners.iterator();

		while (it.hasNext()) {
			SipListener listener = it.next();
			listener.onAttached(this);
		}
	}

	public synchronized void open(boolean opening) throws TransportException {

		AppLog.logger.debug("SipManager opening...");

		// The flag is stored first, so a following register sees it. Exceptions from starting the
		// service are logged, not rethrown.
		this.opening = opening;

		// Presence starts before the service, so it runs even if SipService.init throws.
		startPresence();

		try {
			AppLog.logger.debug("SipManager starting service...");
			SipService.init(context);

			activeContext = context;

			openReceivers();
			notifyRegistered();

		} catch (Exception e) {
			AppLog.logger.error(e);
		}
	}

	/**
	 * Acts only when registered. It reports result 0 after success and also before rethrowing a
	 * failure.
	 */
	public synchronized void unregister() throws TransportException {
		if (registered) {
			AppLog.logger.debug("SipManager - unregistering...");
			try {
				SipService.unregisterAccount();
				registering = false;
				AppLog.logger.debug("SipManager - unregistered");
			} catch (Exception e) {
				handleRegistrationResult(0, null);
				throw new TransportException(e);
			}

			handleRegistrationResult(0, null);
		}
	}

	/**
	 * Unregisters from the server, then tears the manager down even when unregistering failed.
	 */
	public void shutdown() throws TransportException {
		try {
			unregister();
		} finally {
			deinit();
		}
	}

	public final void startPresence() {
		this.messagesManager.onResume();

		WebPresenceManager webPresence = (WebPresenceManager) this.presenceManager;
		// Pending presence jobs are cancelled before the new last-active update is queued for 4000
		// ms, so repeated calls do not stack up those jobs.
		webPresence.scheduler.cancelAll();
		webPresence.scheduler.schedule("setLastActive", 4000L, new LastActiveTask(webPresence));
		webPresence.startUpdates();
		// The presence receiver is registered under the presence manager's lock, and any exception
		// is logged as a warning.
		synchronized (webPresence) {
			try {
				webPresence.context.registerReceiver(webPresence.presenceReceiver, new IntentFilter("com.callmama.rcs.SIP_PRESENCE"), Context.RECEIVER_NOT_EXPORTED);
			} catch (Exception e) {
				Log.w("WebPresenceManager", "Error registering presenceReceiver for presences- already registered?" + e);
			}
		}
	}
}
