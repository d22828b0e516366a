/*
 * Matches phone numbers to countries in the same country string-array the spinner uses, and
 * normalizes raw numbers. findCountries narrows the candidates by growing the leading code one
 * digit at a time. countriesForCode loads the array lazily on first use, and PhoneCountry splits a
 * label into name, code and bracketed ISO part.
 */
package app.registration.country;

import android.content.Context;

import com.callmama.rcs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class PhoneNumberHelper {

	/**
	 * Codes in this list stay on the number in normalizeNumber.
	 */
	public static List<String> sharedCodePrefixes = Arrays.asList("7", "47",
			"39");
	public String[] countryNames;
	public Context context;

	public PhoneNumberHelper(Context context) {
		this.context = context;
	}

	/**
	 * Allows only digits and - # + * ( ) and needs more than seven characters, so '+1234567', with
	 * eight, passes.
	 */
	public static boolean isPossibleNumber(String number) {
		return Pattern.matches("^[0-9\\-#\\+\\*\\(\\)]+$", number)
				&& number.length() > 7;
	}

	/**
	 * With prefix '44', '0 1234 567' becomes '01234567', the trunk 0 is replaced by '44', and the
	 * code is then removed again, giving '1234567'. With prefix '7', the leading '7' is kept.
	 */
	public static String normalizeNumber(String number, String prefix) {
		number = number.replaceAll("\\D", "");
		if (number.startsWith("+")) {
			number = number.substring(1);
		} else if (number.startsWith("00")) {
			number = number.substring(2);
		} else if (number.startsWith("011")) {
			number = number.substring(3);
		} else if (number.startsWith("0")) {
			number = prefix + number.substring(1);
		}
		boolean shared = false;
		if (number.startsWith(prefix)) {
			for (String sharedPrefix : sharedCodePrefixes) {
				if (sharedPrefix.equals(prefix)) {
					shared = true;
					break;
				}
			}
			if (!shared)
				number = number.replaceFirst(prefix, "");
		}
		return number;
	}

	/**
	 * For '4915...', digit 4 first matches every label containing '+4'. While more than one label
	 * remains, 49 and then 491 are tried, and a code with no match stops the search, keeping the
	 * last non-empty list. The number needs at least three characters.
	 */
	public final PhoneCountry[] findCountries(String number) {
		String prefix = number.substring(0, 3);
		StringBuilder code = new StringBuilder();
		ArrayList<String> countries = countriesForCode(Character
				.getNumericValue(prefix.charAt(0)));
		code.append(Character.getNumericValue(prefix.charAt(0)));
		for (int i = 1; i < prefix.length() && countries.size() > 1; i++) {
			ArrayList<String> temp = new ArrayList<String>();
			code.append(Character.getNumericValue(prefix.charAt(i)));
			temp = countriesForCode(Integer.parseInt(code.toString()));
			if (temp.size() < 1) {
				break;
			} else {
				countries = temp;
			}
		}

		PhoneCountry[] result = new PhoneCountry[countries.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new PhoneCountry(countries.get(i));
		}
		return result;
	}

	public final ArrayList<String> countriesForCode(int code) {
		ArrayList<String> result = new ArrayList<String>();
		if (countryNames == null) {
			countryNames = context.getResources().getStringArray(
					R.array.countries_list);
		}
		for (int i = 0; i < countryNames.length; i++) {
			// This is a substring match, so code 4 also matches '+49' and '+420'.
			if (countryNames[i].contains("+" + code)) {
				result.add(countryNames[i]);
			}
		}
		return result;
	}

	public class PhoneCountry {
		public String label;
		public String name;
		public int countryCode;
		public String prefix;

		/**
		 * Splits 'Germany (+49) [de]' into name 'Germany', code 49 and prefix '[de]'. The label
		 * must contain '(+', a ')' after it and digits between them.
		 */
		public PhoneCountry(String label) {
			this.label = label;
			int st = label.indexOf("(+");
			int end = label.indexOf(")", st);
			name = label.substring(0, st).trim();
			countryCode = Integer.parseInt(label.substring(st + 2, end));
			prefix = label.substring(end + 1).trim();
		}

		/**
		 * Drops the first and last characters of prefix, turning '[de]' into 'de'.
		 */
		public String getPrefixDigits() {
			String p = prefix.substring(1);
			return p.substring(0, p.length() - 1);
		}

		@Override
		public String toString() {
			return new StringBuilder("Country [name=").append(name)
					.append(", countryCode=").append(countryCode)
					.append(", prefix=").append(prefix).append("]")
					.toString();
		}
	}
}
