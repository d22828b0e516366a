/*
 * Caches each party's status code and capabilities time in SharedPreferences. The status is stored
 * under the party key and the time under the key plus "ls". Both methods are synchronized on the
 * store.
 */
package app.presence;

import android.content.Context;
import android.content.SharedPreferences;

import app.sip.core.PresenceInfo;

import java.util.Map;

public class PrefsPresenceStore implements PresenceStore
{
	public SharedPreferences prefs;

	public PrefsPresenceStore(Context context)
	{
		prefs = context.getSharedPreferences("RlmiPresenceStorage", 0);
	}

	public synchronized void save(Map<String, ? extends PresenceInfo> infos)
	{
		if (prefs == null)
		{
			return;
		}
		SharedPreferences.Editor ed = prefs.edit();
		for (Map.Entry<String, ? extends PresenceInfo> i : infos.entrySet())
		{
			ed.putInt(i.getKey(), i.getValue().presenceStatus);
			ed.putLong(i.getKey() + "ls", i.getValue().capabilitiesLastChange);
		}
		// apply writes to disk asynchronously, but later reads in this process already see the new
		// values.
		ed.apply();
	}

	public synchronized PresenceInfo load(String numericParty, long contactId)
	{
		// Presence counts as stored only when the status key exists; a missing "ls" key reads as
		// 0.
		if (prefs.contains(numericParty))
		{
			return new CachedPresence(prefs.getInt(numericParty, 3),
					prefs.getLong(numericParty + "ls", 0));

		}
		return UnknownPresenceHolder.UNKNOWN;
	}
}
