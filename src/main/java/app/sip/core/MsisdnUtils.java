/*
 * Static helpers: a linear search for a char in an array, and a read of the account's
 * own_msisdn_prefix setting.
 */
package app.sip.core;

import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;

public class MsisdnUtils {

  public static boolean containsChar(char c, char[] chars) {
    for (final char a : chars) {
      if (c == a) {
        return true;
      }
    }
    return false;
  }

  public static String getOwnMsisdnPrefix() {
    AppSettings settings = (AppSettings) VippieApplication.getAccount();
    String prefix = "";
    // Any failure, such as the setting being absent, leaves the prefix as the empty string.
    try {
      prefix = settings.settingsStore.settings.get("own_msisdn_prefix").value;
    } catch (Exception e) {
    }
    return prefix;
  }
}
