/*
 * Shared fallback presence with status code 3 and time 0.
 */
package app.presence;

import app.sip.core.PresenceInfo;

import sip.base.SipManager2;
import sip.base.SipRegistrationListener;

public class UnknownPresenceHolder
{
	public static final PresenceInfo UNKNOWN = new CachedPresence(3, 0);
}
