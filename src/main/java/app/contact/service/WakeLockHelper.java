package app.contact.service;

import android.content.Context;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

import lib.voip.log.Logger;

/**
 * Helper class reresponsible for correct CPU wake lock handling.
 * 
 */
public class WakeLockHelper {


	/**
	 * Wake lock.
	 */
	public PowerManager.WakeLock wakeLock;

	/**
	 * Timer used for delayed wake lock release.
	 */
	public Timer releaseTimer;

	/**
	 * Timer task registered in releaseTimer.
	 */
	public TimerTask releaseTask;


	public Context context;

	/**
	 * Constructor.
	 */
	public WakeLockHelper(Context context) {
		this.context = context;
	}

	/**
	 * Aquire wake lock.
	 * 
	 * @param time wake locking time in milliseconds
	 */
	public synchronized void acquire(final long time) {
		Logger.verbose(String.format("CpuWakeLock acquiring for %d ms...", time));

		try {
			// Ensure wake lock is created...
			ensureWakeLock();

			// The lock is reference counted, so each acquire needs its own release; release()
			// drops all of them at once.
			wakeLock.acquire();
			Logger.debug("CpuWakeLock acquired");

			// Any pending release timer is replaced, so the lock is held for time ms from the
			// latest acquire: acquire(5000), then acquire(1000) two seconds later, releases at
			// three seconds.
			scheduleRelease(time);
		}
		catch (Exception e) {
			Logger.warn("CpuWakeLock error acquiring wake lock: " + e);
		}
	}


	/**
	 * Cancels release timer.
	 */
	 public final synchronized void cancelReleaseTimer() {
		Logger.verbose("CpuWakeLock cancelling relase timer");
		
		if (releaseTimer != null) {
			try {
				releaseTimer.cancel();
				Logger.debug("CpuWakeLock relase timer cancelled");
			}
			catch (Exception e) {
				Logger.warn("CpuWakeLock relase timer cancel error: " + e);
			}

			clearReleaseTimer();
		}
		else
			Logger.verbose("CpuWakeLock no relase timer scheduled");
	}

	/**
	 * Clears references to release timer.
	 */
	public final void clearReleaseTimer(){
		// Not synchronized itself; every caller already holds this object's monitor.
		releaseTimer = null;
		releaseTask = null;
	}

	/**
	 * Ensures that wakeLock is instantiated and ready to use.
	 */
	public final void ensureWakeLock(){
		if (wakeLock == null) {
			Logger.verbose("CpuWakeLock initializing");
			PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			// A partial lock keeps the CPU running while the screen may turn off.
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Softphone");
		}
	}

	/**
	 * Releases wake lock until ref count is zero.
	 */
	public synchronized void release() {
		Logger.verbose("CpuWakeLock: releasing wake lock until ref count is zero");

		if (wakeLock != null) {
			try {
				while (wakeLock.isHeld()) {
					wakeLock.release();
				}

				Logger.info("CpuWakeLock: wake lock released");
			}
			catch (Exception e) {
				Logger.warn("CpuWakeLock error releasing wake lock: " + e);
			}

			if (!wakeLock.isHeld()) {
				// Dropping the reference makes the next acquire create a fresh lock.
				wakeLock = null;
			}

			cancelReleaseTimer();
		}
		else
			Logger.verbose("CpuWakeLock: no wake lock");
	}

	/**
	 * Schedules release timer after given time.
	 * 
	 * @param time time in milliseconds
	 */
	public final synchronized void scheduleRelease(final long time) {
		cancelReleaseTimer();

		Logger.verbose("CpuWakeLock scheduling relase timer...");
		releaseTimer = new Timer();
		releaseTask = new TimerTask() {
			@Override
			public void run() {
				synchronized(WakeLockHelper.this) {
					// Make sure that task that was cancelled does not run
					if (this == releaseTask) {
						Logger.verbose("CpuWakeLock relase timer launched");

						// Clearing first makes release() find no timer, so it does not cancel the
						// timer whose thread is running this task.
						clearReleaseTimer();
						release();
					}
				}
			}
		};

		try {
			releaseTimer.schedule(releaseTask, time);
			Logger.debug(String.format("CpuWakeLock relase timer scheduled for %d ms", time));
		}
		catch (Exception e) {
			// On failure, such as a negative delay, no release is scheduled and the lock stays
			// held until release() is called.
			Logger.warn("CpuWakeLock release timer schedule error: " + e);
			clearReleaseTimer();
		}
	}
}
