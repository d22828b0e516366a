/*
 * Presence info built from just a status code and a last-change time.
 */
package app.presence;

import app.sip.core.PresenceInfo;

public class CachedPresence extends PresenceInfo
{
	public CachedPresence(int status, long lastupdate)
	{
		presenceStatus = status;
		capabilitiesLastChange = lastupdate;
	}
}
