package app.listeners;

/**
 * Told a text value for a key (a contact's name, a status line...) once it is known.
 */
public interface TextUpdateListener {
	void update(String key, String data);
}
