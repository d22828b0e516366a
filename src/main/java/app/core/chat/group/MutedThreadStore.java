package app.core.chat.group;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The numbers of the threads whose notifications the user turned off.
 */
public class MutedThreadStore {

	private static volatile MutedThreadStore instance;

	public final Set<String> mutedNumbers = Collections.synchronizedSet(new HashSet<String>());

	public static MutedThreadStore getInstance() {
		if (instance == null) {
			synchronized (MutedThreadStore.class) {
				if (instance == null) {
					instance = new MutedThreadStore();
				}
			}
		}
		return instance;
	}

	public boolean isMuted(String number) {
		return number != null && mutedNumbers.contains(number);
	}
}
