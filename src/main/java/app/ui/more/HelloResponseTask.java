/*
 * Runnable that fetches the hello response, reads the minimum, current and registration fields
 * from its JSON, and compares the app version against them. Version strings are split on dots into
 * arrays and passed to TabsFragmentActivity.isVersionOlder, first against the minimum and then
 * against the current version. A match posts message 0 or 1, carrying the registration value, to
 * the activity's handler. A null, short or unparsable response calls triggerRegister instead.
 */
package app.ui.more;

import lib.voip.log.AppLog;

import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.tabs.TabsFragmentActivity;

public class HelloResponseTask implements Runnable {
    public final TabsFragmentActivity activity;

    public HelloResponseTask(TabsFragmentActivity activity) {
        this.activity = activity;
    }

    public void run() {
        final String json = TabsFragmentActivity.fetchHelloMessage(activity);
        final String current = VippieApplication.getVersionName();
        AppLog.log.debug("DialerTabsFragmentActivity: response from Hello: "
                + json
                + " version is: "
                + current);

        if (json != null) {
            // A response of three characters or fewer is not parsed. For example, "{}" has length
            // 2 and goes straight to triggerRegister.
            if (json.length() > 3) {
                try {
                    JSONObject reader = new JSONObject(json);
                    // getString throws when a key is missing, and the catch below handles that the
                    // same way as malformed JSON.
                    String minVersion = reader.getString("mv");
                    String curVersion = reader.getString("cv");
                    String regNumber = reader.getString("rn");
                    // A version such as 1.2.10 becomes the parts 1, 2 and 10.
                    final String[] currentA = current.split("\\.");
                    final String[] minA = minVersion.split("\\.");
                    final String[] uptodateA = curVersion.split("\\.");
                    VippieApplication.setForceBackground(true);

                    // message 0: below the minimum version, message 1: older than the current version
                    if (TabsFragmentActivity.isVersionOlder(activity, currentA, minA)) {
                        activity.handler.sendMessage(
                                activity.handler.obtainMessage(
                                        0,
                                        regNumber));
                    } else if (TabsFragmentActivity.isVersionOlder(activity, currentA, uptodateA)) {
                        // This is checked only when the minimum check fails. If neither comparison
                        // holds, no message is sent and no registration is triggered.
                        activity.handler.sendMessage(
                                activity.handler.obtainMessage(
                                        1,
                                        regNumber));
                    }

                } catch (Exception e) {
                    AppLog.log.error(
                            "DialerActivity problem parsing " +
                            "version response, conditionaly register",
                            e);
                    VippieApplication.setForceBackground(true);
                    VippieApplication.triggerRegister();
                }
            } else {
                // response too short to hold version data
                VippieApplication.triggerRegister();
            }
        } else {
            final String note = "DialerTabsFragmentActivity: can't do hello " +
                    "check repsonse is " + json;
            AppLog.log.warn(note);
            VippieApplication.triggerRegister();
        }
    }
}
