/*
 * Schedules one delayed registration at a time through an AlarmManager broadcast.
 * scheduleRegistration creates the PendingIntent, registers the inner receiver and sets the alarm.
 * When the broadcast arrives, onReceive clears the schedule and unregisters the receiver, then
 * asks the application to register only if a listener was set. A non-null pendingRegistration
 * marks a pending schedule. The public methods lock the scheduler, and onReceive locks the same
 * object.
 */
package app.callutil;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Calendar;

import lib.voip.log.Logger;
import unique.packagename.VippieApplication;

/**
 * This class handles scheduled registrations of the application.
 * <p>
 * It uses pendingIntents that trigger registration requests.
 */
public class RegistrationScheduler {

	public interface RegistrationListener {
	}


	public Context context;
	public AlarmManager alarmManager;
	public PendingIntent pendingRegistration;

	public RegistrationListener listener;


	public RegistrationScheduler(Context context) {
		this.context = context;
		this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

	}

	public synchronized void setListener(RegistrationListener listener) {
		this.listener = listener;
	}

	/**
	 * Schedules a registration
	 * 
	 * @param timeoutMS
	 *            time span when the registration should occur
	 */
	public synchronized void scheduleRegistration(long timeoutMS, boolean unregister) {

		if (pendingRegistration == null) {
			try {
				Logger.debug(String.format("RegistrationScheduler scheduled registration after %d ms - forceUnregister:%b", timeoutMS, unregister));

				Calendar cal = Calendar.getInstance();
				// The offset is cast to int, so values beyond Integer.MAX_VALUE milliseconds
				// (about 24.8 days) wrap. Example: 5000 sets the alarm five seconds from now in
				// wall-clock time.
				cal.add(Calendar.MILLISECOND, (int) timeoutMS);

				Intent regIntent = new Intent("n.a.t0.s");
				regIntent.putExtra("force_unregister", unregister);

				// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request
				// code and action, so the new force flag is the one delivered.
				pendingRegistration = PendingIntent.getBroadcast(context, 1, regIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				// The receiver is registered before the alarm is set so the broadcast has a
				// listener when it fires. On any exception the schedule is cleared, so later
				// requests are not ignored.
				RegistrationReceiver.registerReceiver(registrationReceiver);
				alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingRegistration);
			}

			catch (Exception e) {
				Logger.warn("RegistrationScheduler register after error: " + e);
				clearScheduled();
			}

		} else {
			Logger.warn("RegistrationScheduler register schedule request ignored - already scheduled");
		}
	}

	/**
	 * Cancels any pending registration
	 */
	public synchronized void cancelRegistrationTimer() {
		if (pendingRegistration != null) {
			try {
				alarmManager.cancel(pendingRegistration);
			}

			catch (Exception e) {
				Logger.warn("RegistrationScheduler registration timer cancel error: " + e);
			}

			clearScheduled();
			Logger.debug("RegistrationScheduler registration timer cancelled");
		}
	}

	/**
	 * Clears the scheduled registration.
	 */
	public final void clearScheduled() {
		this.pendingRegistration = null;

		// Unregistering a receiver that is not registered throws, and unregisterReceiver catches
		// and logs this, as after a failed registration.
		RegistrationReceiver.unregisterReceiver(registrationReceiver);
	}


	// BroadCastReceiver
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////

	public final RegistrationReceiver registrationReceiver = new RegistrationReceiver();


	public class RegistrationReceiver extends BroadcastReceiver {

		public static void registerReceiver(RegistrationReceiver instance) {

			try {
				IntentFilter intentFilter = new IntentFilter("n.a.t0.s");
				instance.outer().context.registerReceiver(instance.outer().registrationReceiver, intentFilter);

			} catch (Exception e) {
				Logger.warn("RegistrationScheduler registering receiver error: " + e);
			}
		}

		public static void unregisterReceiver(RegistrationReceiver instance) {
			try {
				instance.outer().context.unregisterReceiver(instance.outer().registrationReceiver);

			} catch (Exception e) {
				Logger.warn("RegistrationScheduler unregistering receiver error: " + e);
			}
		}

		@Override
		public void onReceive(Context myContext, Intent myIntent) {

			final boolean force = myIntent.getBooleanExtra("force_unregister", false);

			synchronized (RegistrationScheduler.this) {

				// Cleared first, under the scheduler lock, so a new registration can be scheduled
				// even if the call below throws.
				clearScheduled();

				// The listener is only tested for null, never called; setListener must have set it
				// for registration to happen.
				if (listener != null) {
					try {
						Logger.debug("Register triggered by scheduled MSG_POSTPONED_REGISTER");
						VippieApplication.registerIfPossible(force);

						VippieApplication.dataStore.acquire(10000L);

					} catch (Exception e) {
						Logger.warn("VippieApplication onRegisterRequest error: " + e);
					}
				}
			}
		}


		private RegistrationScheduler outer() {
			return RegistrationScheduler.this;
		}
	}
}
