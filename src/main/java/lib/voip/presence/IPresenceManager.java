package lib.voip.presence;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.jalvatra.sip.SipUri;

import app.sip.core.PresenceInfo;

/**
 * Presence of other users: the last known state of a URI, and subscriptions that deliver each
 * change to a receiver (extras onPresenceChangedStatusExtra: 2 online, 3 offline, 4 away, 5 busy;
 * onPresenceChangedTimestampExtra: last seen, ms; onPresenceChangedTextExtra).
 */
public interface IPresenceManager {

	PresenceInfo getPresenceInfo(SipUri uri, long contactId);

	void subscribe(Context context, SipUri uri, long contactId, BroadcastReceiver receiver);

	void unsubscribe(Context context, SipUri uri, BroadcastReceiver receiver);
}
