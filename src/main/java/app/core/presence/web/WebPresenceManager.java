package app.core.presence.web;

import android.content.Context;
import android.content.SharedPreferences;

import app.contact.service.PresencePublishRunnable;
import app.contact.service.ServiceExecutor;
import app.core.service.presence.SipPresenceManager;
import app.profile.ContactInfo;
import app.profile.ProfileRepository;
import util.StringUtils;

/**
 * The app's presence manager: SIP presence of others (SipPresenceManager) and this user's own
 * presence, published (PUBLISH) when the profile's status or text changes, with the time the user
 * was last active; subscriptions are renewed while updates run.
 */
public class WebPresenceManager extends SipPresenceManager {

	public static final String PREFS = "web_presence";
	public static final String KEY_LAST_ACTIVE = "last_active";
	/** SIP presence subscriptions expire; they are renewed this often while updates run. */
	public static final long REFRESH_INTERVAL_MS = 10 * 60 * 1000L;

	public final TaskScheduler scheduler = new TaskScheduler();
	public boolean updating;

	public WebPresenceManager(Context context) {
		super(context);
	}

	/** Renews the subscriptions now and then every REFRESH_INTERVAL_MS until stopUpdates. */
	public synchronized void startUpdates() {
		updating = true;
		scheduleRefresh(0);
	}

	public synchronized void stopUpdates() {
		updating = false;
		scheduler.cancel("refresh");
	}

	public void scheduleRefresh(long delayMs) {
		scheduler.schedule("refresh", delayMs, new Runnable() {
			@Override
			public void run() {
				synchronized (WebPresenceManager.this) {
					if (!updating) {
						return;
					}
				}
				resubscribeAll();
				scheduleRefresh(REFRESH_INTERVAL_MS);
			}
		});
	}

	/** Stores now as the user's last activity and publishes the profile's presence. */
	public void setLastActive() {
		long now = System.currentTimeMillis();
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putLong(KEY_LAST_ACTIVE, now).apply();
		publishProfilePresence();
	}

	public long getLastActive() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_ACTIVE, 0L);
	}

	/** The presence dialog saved a new status and/or text: it is published when either changed. */
	public void onProfileChanged(boolean statusChanged, boolean textChanged) {
		if (statusChanged || textChanged) {
			publishProfilePresence();
		}
	}

	public void publishProfilePresence() {
		ContactInfo profile = ProfileRepository.getCurrentProfile();
		int status = profile.getPresenceStatus();
		String text = profile.getPresenceText();
		((ServiceExecutor) StringUtils.getServiceMarker()).enqueue(new PresencePublishRunnable(status, text));
	}
}
