package app.core.service.presence;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvatra.sip.SipUri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.contact.service.ServiceExecutor;
import app.contact.service.SipService;
import app.presence.ContactPresenceStore;
import app.presence.PrefsPresenceStore;
import app.presence.PresenceStore;
import app.presence.UnknownPresenceHolder;
import app.sip.core.PresenceInfo;
import lib.voip.log.AppLog;
import lib.voip.presence.IPresenceManager;
import pub.devrel.easypermissions.EasyPermissions;
import sip.base.SipManager2;
import sip.base.SipRegistrationListener;
import util.StringUtils;

/**
 * Presence over SIP: subscribes (SUBSCRIBE presence) to the users screens show, keeps the last
 * state the stack reported for each (<package>.SIP_PRESENCE) and hands every change to the
 * receivers subscribed for that user, as a local broadcast. Subscriptions are renewed after each
 * successful registration.
 */
public class SipPresenceManager implements IPresenceManager, SipRegistrationListener {

	/** Stack broadcast of a presence change; extras as the receivers read them, plus the URI. */
	public static final String EXTRA_URI = "onPresenceChangedUriExtra";
	public static final String EXTRA_STATUS = "onPresenceChangedStatusExtra";
	public static final String EXTRA_TEXT = "onPresenceChangedTextExtra";
	public static final String EXTRA_TIMESTAMP = "onPresenceChangedTimestampExtra";
	/** Local action of one user's changes: this prefix and the user part. */
	public static final String ACTION_PRESENCE_CHANGED = SipPresenceManager.class.getName() + ".PRESENCE_CHANGED:";

	public final Context context;
	public final Map<String, PresenceInfo> presences = new HashMap<String, PresenceInfo>();
	public final Map<String, SipUri> subscribedUris = new HashMap<String, SipUri>();
	public final Map<String, Integer> subscriptionCounts = new HashMap<String, Integer>();
	/** Each user's last status and last-seen time, kept across restarts. */
	public final PresenceStore store;
	/** The same states as status updates of the users' contacts, which the contacts list shows. */
	public final PresenceStore contactStore;

	public final BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onPresenceChanged(intent);
		}
	};

	public SipPresenceManager(Context context) {
		this.context = context.getApplicationContext();
		this.store = new PrefsPresenceStore(this.context);
		this.contactStore = new ContactPresenceStore(this.context);
	}

	public static String key(SipUri uri) {
		String user = uri.getUser();
		return user == null ? "" : user;
	}

	/** A state the stack reported: stored, then given to the user's receivers. */
	public void onPresenceChanged(Intent intent) {
		String uriText = intent.getStringExtra(EXTRA_URI);
		if (uriText == null) {
			return;
		}
		SipUri uri = SipUri.parse(uriText);
		PresenceInfo info = new PresenceInfo();
		info.uri = uri;
		info.presenceStatus = intent.getIntExtra(EXTRA_STATUS, 0);
		info.presenceText = intent.getStringExtra(EXTRA_TEXT);
		info.capabilitiesLastChange = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		synchronized (this) {
			presences.put(key(uri), info);
		}
		store.save(Collections.singletonMap(key(uri), info));
		if (EasyPermissions.hasPermissions(context, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			contactStore.save(new HashMap<String, PresenceInfo>(Collections.singletonMap(key(uri), info)));
		}
		Intent local = new Intent(ACTION_PRESENCE_CHANGED + key(uri));
		local.putExtras(intent);
		LocalBroadcastManager.getInstance(context).sendBroadcast(local);
	}

	@Override
	public synchronized PresenceInfo getPresenceInfo(SipUri uri, long contactId) {
		PresenceInfo info = presences.get(key(uri));
		if (info == null) {
			// not reported since the start: the stored state, if any (status and last seen, no text)
			PresenceInfo saved = store.load(key(uri), contactId);
			info = new PresenceInfo();
			info.uri = uri;
			info.presenceText = "";
			if (saved != UnknownPresenceHolder.UNKNOWN) {
				info.presenceStatus = saved.presenceStatus;
				info.capabilitiesLastChange = saved.capabilitiesLastChange;
			}
		}
		return info;
	}

	/** Same as getPresenceInfo. */
	public PresenceInfo getPresence(SipUri uri, long contactId) {
		return getPresenceInfo(uri, contactId);
	}

	@Override
	public void subscribe(Context context, SipUri uri, long contactId, BroadcastReceiver receiver) {
		final String key = key(uri);
		LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, new IntentFilter(ACTION_PRESENCE_CHANGED + key));
		boolean first;
		synchronized (this) {
			Integer count = subscriptionCounts.get(key);
			first = count == null;
			subscriptionCounts.put(key, first ? 1 : count + 1);
			subscribedUris.put(key, uri);
		}
		if (first) {
			sendSubscription(uri, true);
		}
	}

	@Override
	public void unsubscribe(Context context, SipUri uri, BroadcastReceiver receiver) {
		final String key = key(uri);
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(receiver);
		boolean last = false;
		synchronized (this) {
			Integer count = subscriptionCounts.get(key);
			if (count != null) {
				if (count <= 1) {
					subscriptionCounts.remove(key);
					subscribedUris.remove(key);
					last = true;
				} else {
					subscriptionCounts.put(key, count - 1);
				}
			}
		}
		if (last) {
			sendSubscription(uri, false);
		}
	}

	/** Same as unsubscribe. */
	public void unsubscribePresence(Context context, SipUri uri, BroadcastReceiver receiver) {
		unsubscribe(context, uri, receiver);
	}

	/** SUBSCRIBE (or un-SUBSCRIBE) through the SIP service's executor. */
	public void sendSubscription(final SipUri uri, final boolean subscribe) {
		final SipUri target = new SipUri(uri.getUser(), uri.domain, uri.nickName, uri.number);
		((ServiceExecutor) StringUtils.getServiceMarker()).enqueue(new Runnable() {
			@Override
			public void run() {
				int status = SipService.subscribeForPresence(target, subscribe);
				AppLog.Logger.debug("Presence subscribe " + target.getUser() + " " + subscribe + ": " + status);
			}
		});
	}

	/** Renews every subscription (after a new registration). */
	public void resubscribeAll() {
		Map<String, SipUri> uris;
		synchronized (this) {
			uris = new HashMap<String, SipUri>(subscribedUris);
		}
		for (SipUri uri : uris.values()) {
			sendSubscription(uri, true);
		}
	}

	@Override
	public void onDone() {
		// an avatar finished loading: the presence states stay as they are
		AppLog.Logger.debug("Presence: avatar loaded");
	}

	@Override
	public void onAttached(SipManager2 sipManager) {
		AppLog.Logger.debug("Presence: attached to the SIP manager");
	}

	@Override
	public void onDetached(SipManager2 sipManager) {
		AppLog.Logger.debug("Presence: detached from the SIP manager");
	}

	@Override
	public void onRegistrationResult(SipManager2 sipManager, int statusCode, int lastStatusCode, String reason) {
		if (statusCode == 200 && lastStatusCode != 200) {
			resubscribeAll();
		}
	}

	@Override
	public void onSipStarted(SipManager2 sipManager) {
		resubscribeAll();
	}

	@Override
	public void onSipReset(SipManager2 sipManager) {
		synchronized (this) {
			presences.clear();
		}
	}

	@Override
	public void onSipStopped(SipManager2 sipManager) {
		resubscribeAll();
	}
}
