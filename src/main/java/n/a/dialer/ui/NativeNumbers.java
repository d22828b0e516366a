package n.a.dialer.ui;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Numbers that only the phone network serves: emergency numbers, operator (MMI/USSD) codes such as
 * *100# and short service numbers. The dialer hands them to the system dialer.
 */
public final class NativeNumbers {

	public static final Set<String> EMERGENCY = new HashSet<String>(Arrays.asList(
			"112", "911", "999", "000", "08", "110", "118", "119", "100", "101", "102", "103", "997", "998"));

	/** Numbers of this many digits or fewer are service numbers of the network. */
	public static final int MAX_SHORT_NUMBER = 4;

	private NativeNumbers() {
	}

	public static boolean isNativeNumber(String number) {
		if (number == null) {
			return false;
		}
		String trimmed = number.trim();
		if (trimmed.length() == 0) {
			return false;
		}
		if (trimmed.indexOf('*') >= 0 || trimmed.indexOf('#') >= 0) {
			return true;
		}
		String digits = trimmed.replaceAll("[^0-9+]", "");
		if (EMERGENCY.contains(digits)) {
			return true;
		}
		return !digits.startsWith("+") && !digits.startsWith("00") && digits.length() <= MAX_SHORT_NUMBER;
	}
}
