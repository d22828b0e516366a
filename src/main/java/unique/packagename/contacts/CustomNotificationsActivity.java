package unique.packagename.contacts;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import com.callmama.rcs.R;

import app.core.features.policies.PoliciesTable;

import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

/**
 * Notification settings of one chat or contact (the policy named by the "policy_fetch_values" extra, a
 * Policy.FetchValues; "EXTRA_NAME" is the title): message tone, light, vibration and popup, call tone and
 * vibration, used only while "custom notifications" is ticked. The screen edits its own preferences file; every
 * change goes into the policy at once and the policy is saved when the screen closes or is recreated. The app-wide notification
 * settings (SettingsNotificationsActivity) are built on it.
 */
@SuppressWarnings("deprecation")
public class CustomNotificationsActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String EXTRA_POLICY_FETCH_VALUES = "policy_fetch_values";
	public static final String EXTRA_NAME = "EXTRA_NAME";
	public static final String PREFS_NAME = "custom_notifications";

	public SharedPreferences prefs;
	public Policy globalPolicy;

	public CheckBoxPreference contactHeader;
	public Preference messageCategory;
	public Preference callCategory;
	public RingtonePreference messageTone;
	public ListPreference messageLight;
	public VibrationPreference messageVibration;
	public PopupNotificationPreference messagePopup;
	public RingtonePreference callTone;
	public VibrationPreference callVibration;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getScreenTitle());
		getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
		prefs = getPreferenceManager().getSharedPreferences();
		addPreferencesFromResource(getPreferencesResource());
		findPreferences();
		setupAdditionalPreferences();
		loadSettings();
		setListeners();
	}

	@Override
	public void onDestroy() {
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		super.onDestroy();
	}

	public void findPreferences() {
		PreferenceScreen prefTree = getPreferenceScreen();
		contactHeader = (CheckBoxPreference) prefTree.findPreference("custom_notifications_enable");
		messageCategory = prefTree.findPreference("custom_notifications_message_category");
		callCategory = prefTree.findPreference("custom_notifications_call_category");
		messageTone = (RingtonePreference) prefTree.findPreference("custom_notifications_message_tone");
		messageLight = (ListPreference) prefTree.findPreference("custom_notifications_message_light");
		messageVibration = (VibrationPreference) prefTree.findPreference("custom_notifications_message_vibration");
		messagePopup = (PopupNotificationPreference) prefTree.findPreference("custom_notifications_message_popup_notification");
		callTone = (RingtonePreference) prefTree.findPreference("custom_notifications_call_tone");
		callVibration = (VibrationPreference) prefTree.findPreference("custom_notifications_call_vibration");
	}

	public void setListeners() {
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * The policy of the extra (a new one when none is stored) is put into the screen's preferences.
	 */
	public void loadSettings() {
		Policy.FetchValues values = getIntent().getParcelableExtra(EXTRA_POLICY_FETCH_VALUES);
		globalPolicy = values == null
				? new PoliciesTable().getPolicy("settings_global", 0)
				: new PoliciesTable().getPolicy(values);
		SharedPreferences.Editor editor = prefs.edit();
		putPolicyValues(editor);
		if (contactHeader != null) {
			editor.putBoolean(contactHeader.getKey(), globalPolicy.enableCustomNotification);
			contactHeader.setChecked(globalPolicy.enableCustomNotification);
		}
		editor.apply();
		updateSummaries();
	}

	public void putPolicyValues(SharedPreferences.Editor editor) {
		editor.putString(messageTone.getKey(), globalPolicy.messageRingtone);
		messageLight.setValue(globalPolicy.messageLightColorHexString);
		messageVibration.setOption(globalPolicy.messageVibrateType);
		messagePopup.setOption(globalPolicy.messagePopupNotificationType);
		if (callTone != null) {
			editor.putString(callTone.getKey(), globalPolicy.callRingtone);
		}
		if (callVibration != null) {
			callVibration.setOption(globalPolicy.callVibrate);
		}
	}

	/**
	 * Only the custom-notifications switch is extra here: the tone and vibration rows follow it.
	 */
	public void setupAdditionalPreferences() {
		if (contactHeader != null) {
			contactHeader.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					setCustomEnabled(Boolean.TRUE.equals(newValue));
					return true;
				}
			});
		}
	}

	public final void setCustomEnabled(boolean enabled) {
		if (messageCategory != null) {
			messageCategory.setEnabled(enabled);
		}
		if (callCategory != null) {
			callCategory.setEnabled(enabled);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key == null) {
			return;
		}
		if (contactHeader != null && key.equals(contactHeader.getKey())) {
			globalPolicy.enableCustomNotification = sharedPreferences.getBoolean(key, false);
		} else if (key.equals(messageTone.getKey())) {
			globalPolicy.messageRingtone = getStoredTone(messageTone, RingtoneManager.TYPE_NOTIFICATION);
			messageTone.setSummary(getRingtoneSummary(globalPolicy.messageRingtone));
		} else if (key.equals(messageLight.getKey())) {
			globalPolicy.messageLightColorHexString = messageLight.getValue();
			messageLight.setSummary(getLightSummary());
		} else if (key.equals(messageVibration.getKey())) {
			globalPolicy.messageVibrateType = messageVibration.getSelectedType();
			messageVibration.setSummary(messageVibration.getEntry());
		} else if (key.equals(messagePopup.getKey())) {
			globalPolicy.messagePopupNotificationType =
					(PopupNotificationPreference.Type) messagePopup.findOptionByValue(messagePopup.getValue());
			messagePopup.setSummary(messagePopup.getEntry());
		} else if (callTone != null && key.equals(callTone.getKey())) {
			globalPolicy.callRingtone = getStoredTone(callTone, RingtoneManager.TYPE_RINGTONE);
			callTone.setSummary(getRingtoneSummary(globalPolicy.callRingtone));
		} else if (callVibration != null && key.equals(callVibration.getKey())) {
			globalPolicy.callVibrate = callVibration.getSelectedType();
			callVibration.setSummary(callVibration.getEntry());
		}
	}

	public void updateSummaries() {
		messageTone.setSummary(getRingtoneSummary(getStoredTone(messageTone, RingtoneManager.TYPE_NOTIFICATION)));
		messageLight.setSummary(getLightSummary());
		messageVibration.setSummary(messageVibration.getEntry());
		messagePopup.setSummary(messagePopup.getEntry());
		if (callTone != null) {
			callTone.setSummary(getRingtoneSummary(getStoredTone(callTone, RingtoneManager.TYPE_RINGTONE)));
		}
		if (callVibration != null) {
			callVibration.setSummary(callVibration.getEntry());
		}
		if (contactHeader != null) {
			setCustomEnabled(contactHeader.isChecked());
		}
	}

	public final String getStoredTone(RingtonePreference preference, int type) {
		return prefs.getString(preference.getKey(), RingtoneManager.getDefaultUri(type).toString());
	}

	public final CharSequence getLightSummary() {
		CharSequence entry = messageLight.getEntry();
		return TextUtils.isEmpty(entry) ? getString(R.string.messages_light_string_none) : entry;
	}

	/**
	 * "" is the silent choice; a tone that can't be looked up shows the default label.
	 */
	public String getRingtoneSummary(String tone) {
		if (TextUtils.isEmpty(tone)) {
			return getString(R.string.pref_ringtone_silent);
		}
		Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(tone));
		if (ringtone == null) {
			return getDefaultLabel();
		}
		String title = ringtone.getTitle(this);
		return TextUtils.isEmpty(title) ? getDefaultLabel() : title;
	}

	public String getDefaultLabel() {
		return getString(R.string.notifications_default);
	}

	public String getScreenTitle() {
		String name = getIntent().getStringExtra(EXTRA_NAME);
		return TextUtils.isEmpty(name) ? getString(R.string.settings_notifications) : name;
	}

	public int getPreferencesResource() {
		return R.xml.custom_notifications;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate of the new screen reloads the stored policy
		if (globalPolicy != null) {
			globalPolicy.save();
		}
	}

	@Override
	public void finish() {
		if (globalPolicy != null) {
			globalPolicy.save();
		}
		super.finish();
	}
}
