package app.core.messages;

import java.util.regex.Pattern;

/**
 * The patterns that find links in message text.
 */
public final class NewContactsRepository {

	/**
	 * A web address: with a scheme (http, https, ftp) or starting with "www.", up to the next
	 * space. Group 0 is the whole address.
	 */
	public static final Pattern linkPattern = Pattern.compile(
			"(?i)\\b((?:https?|ftp)://[^\\s<>\"]+|www\\.[^\\s<>\"]+)");

	/**
	 * Any text that holds a link, also a bare domain such as "example.com/page"; shared text that
	 * matches is sent as a link.
	 */
	public static final Pattern urlPatternSms = Pattern.compile(
			"(?i)\\b((?:https?|ftp)://[^\\s<>\"]+|www\\.[^\\s<>\"]+|[a-z0-9][a-z0-9-]*(?:\\.[a-z0-9-]+)*\\.[a-z]{2,}(?:/[^\\s<>\"]*)?)");

	private NewContactsRepository() {
	}
}
