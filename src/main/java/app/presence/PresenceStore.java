/*
 * Contract for saving presence by party key and loading it back.
 */
package app.presence;

import app.sip.core.PresenceInfo;

import java.util.Map;

public interface PresenceStore
{
	void save(Map<String, ? extends PresenceInfo> infos);

	PresenceInfo load(String numericParty, long contactId);
}
