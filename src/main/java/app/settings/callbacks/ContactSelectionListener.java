package app.settings.callbacks;

import android.preference.Preference;

import unique.packagename.settings.SettingsNotificationsActivity;

/**
 * Stores the group chat tone the user picked and refreshes its summary and policy value. The
 * picked value is stored here, so returning false keeps the preference from storing it again.
 */
public class ContactSelectionListener implements Preference.OnPreferenceChangeListener {
    public final SettingsNotificationsActivity activity;

    public ContactSelectionListener(final SettingsNotificationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // An empty value is the silent choice and is kept as the empty string.
        String tone = newValue == null ? "" : newValue.toString();
        SettingsNotificationsActivity.putRingtone(activity, tone);
        activity.updateGroupTone();
        return false;
    }
}
