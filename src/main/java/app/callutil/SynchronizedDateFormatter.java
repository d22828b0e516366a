package app.callutil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Thread-Safe
 */
public class SynchronizedDateFormatter {

	/**
	 * SimpleDateFormat is not thread-safe. Shared use must go through the synchronized format()
	 * and not this field.
	 */
	public final SimpleDateFormat formatter;


	public SynchronizedDateFormatter(String pattern) {
		this.formatter = new SimpleDateFormat(pattern, Locale.US);
	}

	/**
	 * Formats a Date using the format given in the constructor.
	 * 
	 * @param date
	 *            Date instance to be formatted
	 * @return formatted Date following the rules of def. in constructor
	 */
	public synchronized String format(Date date) {
		return formatter.format(date);
	}
}
