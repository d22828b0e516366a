package app.callutil;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers of the chat screens: the server's "yyyy-MM-dd HH:mm:ss" dates, dates shown to the
 * user, durations, date arithmetic.
 */
public class DateFormatter {

	public static final String SERVER_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** A server date ("2024-05-01 13:45:00"); throws ParseException for anything else. */
	public static Date parse(String value) throws ParseException {
		return new SimpleDateFormat(SERVER_PATTERN, Locale.US).parse(value);
	}

	/** date as the user's locale shows a date with its time. */
	public static String format(Context context, Date date) {
		if (date == null) {
			return "";
		}
		return DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
	}

	/** seconds as "m:ss", or "h:mm:ss" from an hour on. */
	public static String formatDuration(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	public static Date addHours(Date date, int hours) {
		return add(date, Calendar.HOUR_OF_DAY, hours);
	}

	public static Date addDays(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	public static Date addMonths(Date date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	public static Date addYears(Date date, int years) {
		return add(date, Calendar.YEAR, years);
	}

	/** True when both dates fall on the same calendar day. */
	public static boolean isSameDate(Date first, Date second) {
		if (first == null || second == null) {
			return first == second;
		}
		Calendar a = Calendar.getInstance();
		a.setTime(first);
		Calendar b = Calendar.getInstance();
		b.setTime(second);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private static Date add(Date date, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(field, amount);
		return calendar.getTime();
	}
}
