/*
 * Formats, normalizes and classifies phone numbers using libphonenumber plus string rules for the
 * international prefixes "+", "00" and "011". formatNumber and getCountryCode detect the prefix
 * with getInternationalPrefix and build a "+" number through buildE164, which in turn relies on
 * digitsOnly and trimInternationalPrefix. normalizeNumber has special rules for an own prefix
 * equal to countryCode (a leading "0" and the two-digit areaCodes), and otherwise falls back to
 * trimInternationalPrefix. The static fields are public and shared by every caller.
 */
package app.sip.core;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import lib.voip.log.AppLog;

import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;

public class PhoneNumbers {
    public static PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    public static String countryCode = "55";
    /**
     * Two-digit codes that normalizeNumber removes after a leading "0" when the own prefix equals
     * countryCode.
     */
    public static String[] areaCodes = {"12", "13", "14", "15", "16", "17", "18", "19", "21", "23", "24", "25", "26", "27", "28", "29", "31", "32", "34", "35", "36", "38", "41", "42", "43", "45", "46", "47", "48", "49", "51", "52", "53", "54", "56", "57", "58", "61", "62", "63", "64", "65", "67", "69", "71", "72", "75", "81", "84", "85", "89", "91", "95", "96", "98"};


    public static String formatNumber(String nr, String prefix) {
        if (TextUtils.isEmpty(nr)) {
            return nr;
        }
        // A "*" anywhere returns the number as typed, before any parsing.
        if (nr.contains("*")) {
            return nr;
        }

        try {
            String internationalPrefix = getInternationalPrefix(nr);
            if (internationalPrefix.isEmpty()) {

                if (nr.startsWith("0") && nr.length() > 1 && nr.charAt(1) != '0') {

                }
                // Without an international prefix the number is treated as national, and buildE164
                // puts "+" and prefix in front. Because the result starts with "+", parsing needs
                // no default region.
                String e164 = buildE164(nr, prefix, "+");
                Phonenumber.PhoneNumber parse = phoneUtil.parse(e164, "");
                if (prefix.length() < 4) {
                    String formatted = phoneUtil.format(parse, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    // Example: prefix "48" and "600123456" build "+48600123456", formatted as "+48
                    // 600 123 456". Dropping "+48" and the space leaves "600 123 456"; a short
                    // number formatted without the space ("+4811") keeps all its digits.
                    return formatted.substring(1 + prefix.length()).trim();
                } else {
                    // For prefixes of four or more characters the compact E.164 form is used, and
                    // cutting "+" plus the prefix leaves bare digits with no spaces.
                    String formatted = phoneUtil.format(parse, PhoneNumberUtil.PhoneNumberFormat.E164);
                    return formatted.substring(1 + prefix.length());
                }
            } else {
                // Traced: "0048600123456" becomes "+48600123456" and is formatted as "+48 600 123
                // 456". Dropping the "+" and putting back "00" gives "0048 600 123 456". "PL" only
                // matters if the text didn't start with "+".
                String e164 = buildE164(nr, "", "+");
                Phonenumber.PhoneNumber parse = phoneUtil.parse(e164, "PL");
                String formatted = phoneUtil.format(parse, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                String number = internationalPrefix + formatted.substring(1);
                number = number.replace("*", "");
                return number;
            }


        } catch (NumberParseException e) {
            AppLog.Logger.warn("PhoneNumberVippie falied parsing number:" + e.getMessage());

        }
        // When parsing fails the failure is logged and the input is returned as given.
        return nr;
    }

    public static String getCountryCode(String nr) {
        try {
            String e164 = "";
            String internationalPrefix = getInternationalPrefix(nr);
            // Numbers without an international prefix yield null, as does any exception;
            // "+48600123456" yields "48".
            if (internationalPrefix.isEmpty()) {
                return null;

            } else {
                e164 = buildE164(nr, "", "+");
            }
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parse = phoneUtil.parse(e164, "");

            String countryCode = "" + parse.getCountryCode();
            AppLog.Logger.debug("PhoneNumberVippie countryCode " + countryCode);
            return countryCode;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the leading characters are tested; a single leading "0", or no prefix at all, gives "".
     */
    public static String getInternationalPrefix(String nr) {
        if (nr.startsWith("+")) {
            return "+";
        } else if (nr.startsWith("00")) {
            return "00";
        } else if (nr.startsWith("011")) {
            return "011";
        }
        return "";
    }

    /**
     * The steps are not exclusive, and replaceFirst reads prefix as a regex. With prefix "48",
     * "+48600" becomes "48600" and then "600"; "0600" becomes "48600" and then also "600".
     */
    public static String stripInternationalPrefix(String nr, String prefix) {
        if (nr.startsWith("+")) {
            nr = nr.substring(1);
        }
        if (nr.startsWith("00")) {
            nr = nr.substring(2);
        }
        if (nr.startsWith("011")) {
            nr = nr.substring(3);
        }
        if (nr.startsWith("0")) {
            nr = prefix + nr.substring(1);
        }
        if (nr.startsWith(prefix)) {
            nr = nr.replaceFirst(prefix, "");
        }
        return nr;
    }


    public static boolean isPossibleNumber(String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            // Parsing with an empty region throws for text without a leading "+", and such text
            // returns false. Text that does parse returns true whenever it contains only digits
            // and "*#+() -", whatever isValidNumber said.
            phoneNumber = phoneUtil.parse(number, "");
            boolean possibleNumber = phoneUtil.isValidNumber(phoneNumber);
            if (number.matches("[0-9*#+() -]*")) {
                return true;
            }
            return possibleNumber;
        } catch (NumberParseException e) {
            return false;
        }

    }

    public static String digitsOnly(String nr) {
        // A "+" anywhere puts one "+" in front of the kept digits, "*" and "#": "+48 (600)
        // 123-456" becomes "+48600123456".
        if (nr.contains("+")) {
            nr = "+" + nr.replaceAll("[^0-9*#]", "");
        } else {
            nr = nr.replaceAll("[^0-9*#]", "");
        }
        return nr;
    }

    public static String toDialable(final String numberOrName) {
        // Text starting with a letter is treated as an account name and returned as is. The
        // exception is "int" followed by seven digits, which is normalized like a number.
        if (!TextUtils.isEmpty(numberOrName) && numberOrName.matches("\\A[A-Za-z].*") && !numberOrName.matches("\\Aint[0-9]{7}.*")) {
            return numberOrName;
        }
        return normalizeNumber(numberOrName, ((AppSettings) VippieApplication.getAccount()).getPrefix());
    }

    public static String normalizeNumber(String number, String ownPrefix) {
        if (number == null) {
            return "";
        }
        number = digitsOnly(number);
        String result = number;
        // Own prefix equal to countryCode: "+" and "00" are simply dropped. With "0 21
        // 98765-4321", the digits "021987654321" lose the "0", the area code "21" matches and is
        // cut, and the result is "55987654321".
        if (ownPrefix.equals(countryCode)) {
            if (number.startsWith("+")) {
                result = number.substring(1);
                return result;
            }
            if (number.startsWith("00")) {
                result = number.substring(2);
                return result;
            }
            if (number.startsWith("0")) {
                result = number.substring(1);

                boolean cut = false;
                for (String areaCode : areaCodes) {
                    if (result.startsWith(areaCode)) {
                        cut = true;
                        break;
                    }
                }
                if (cut) {
                    result = result.substring(2);
                }
                return countryCode + result;
            }

            // Numbers that already start with ownPrefix come back unchanged; any other number gets
            // ownPrefix in front.
            if (!number.startsWith(ownPrefix)) {
                result = ownPrefix + number;
                return result;
            }
        } else {
            // For any other own prefix, trunk and international prefixes are handled by
            // trimInternationalPrefix.
            result = trimInternationalPrefix(number, ownPrefix);
        }
        return result;
    }


    /**
     * The callers here pass "+" as leading and an empty prefix for numbers that already carry an
     * international prefix: "00 48 600" becomes digits "0048600", has "00" trimmed, and returns
     * "+48600".
     */
    public static String buildE164(String number, String prefix, String leading) {
        number = digitsOnly(number);
        if (number.startsWith(prefix)) {
            return leading + prefix + trimInternationalPrefix(number, prefix);
        }
        return leading + trimInternationalPrefix(number, prefix);
    }

    /**
     * "000" is tested before "00" so that all three zeros are dropped. With prefix "48", "0600" and
     * "600" both give "48600", and "0048600" gives "48600".
     */
    public static String trimInternationalPrefix(String number, String prefix) {
        if (number.contains("*")) {
            return number;
        }

        if (number.startsWith("+")) {
            return number.substring(1);
        }

        if (number.startsWith("000")) {
            return number.substring(3);
        }

        if (number.startsWith("00")) {
            return number.substring(2);
        }

        if (number.startsWith("011")) {
            return number.substring(3);
        }
        if (number.startsWith("0")) {
            return prefix + number.substring(1);
        }
        if (!number.startsWith(prefix)) {
            return prefix + number;
        }
        return number;
    }

    /**
     * True for text made of dialable characters with at least one digit: a phone number rather
     * than an account name.
     */
    public static boolean isPhoneNumber(String text) {
        return text != null && text.matches("[0-9*#+() -]*") && text.matches(".*[0-9].*");
    }

    /**
     * The region of an international number ("+48 600..." gives "PL"); "" when the number has no
     * country code or can't be read.
     */
    public static String getRegion(String number) {
        try {
            String region = PhoneNumberUtil.getInstance().getRegionCodeForNumber(PhoneNumberUtil.getInstance().parse(number, ""));
            return region == null || "ZZ".equals(region) ? "" : region;
        } catch (NumberParseException e) {
            return "";
        }
    }

    /**
     * number in E.164 form ("+48600100200"), read in region (a region code like "PL" or a country
     * calling code like "48"); the number unchanged when it can't be read.
     */
    public static String normalize(String number, String region) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String regionCode = region;
        // An all-digit region is read as a country calling code and mapped to its main region
        // code, so "48" gives "PL".
        if (region != null && region.matches("[0-9]+")) {
            regionCode = util.getRegionCodeForCountryCode(Integer.parseInt(region));
        }
        try {
            return util.format(util.parse(number, regionCode), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return number;
        }
    }
}
