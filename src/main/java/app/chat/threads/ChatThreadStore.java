package app.chat.threads;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat threads (by number) whose group video has been downloaded in this process; until a
 * thread is here its badge shows the video as still coming.
 */
public class ChatThreadStore {

	public static final ChatThreadStore instance = new ChatThreadStore();

	public final Set<String> numbers = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public static ChatThreadStore getInstance() {
		return instance;
	}

	public boolean contains(String number) {
		return number != null && numbers.contains(number);
	}

	public void add(String number) {
		if (number != null) {
			numbers.add(number);
		}
	}
}
