/*
 * Adds group chat tone, light, vibration and popup preferences to the superclass notification
 * settings screen, backed by a second policy object. loadSettings reads two policies from
 * PoliciesTable under "settings_global" (index 0 for the superclass, 1 for group chat) and writes
 * their values into the preferences and summaries. onSharedPreferenceChanged copies each group
 * preference edit back into policy and passes any other key to the superclass. On Android O and
 * later, finish rebuilds the "Groups" notification channel from the group policy's ringtone and
 * vibration; on every version it then saves the policy.
 */
package unique.packagename.settings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import com.callmama.rcs.R;

import app.settings.callbacks.ContactSelectionListener;
import app.core.features.policies.PoliciesTable;

import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

public class SettingsNotificationsActivity extends CustomNotificationsActivity {

	public RingtonePreference groupChatTone;
	public ListPreference groupChatLight;
	public VibrationPreference groupChatVibration;
	public PopupNotificationPreference groupChatPopup;

	public Policy policy;
		
	/**
	 * Writes through apply, so the change reaches onSharedPreferenceChanged, which updates the
	 * summary and copies the tone into policy.
	 */
	public static void putRingtone(SettingsNotificationsActivity activity, String tone) {
		SharedPreferences.Editor editor = activity.prefs.edit();
		editor.putString(activity.groupChatTone.getKey(), tone);
		editor.apply();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void findPreferences(){
		PreferenceScreen prefTree = this.getPreferenceScreen();

		messageTone = (RingtonePreference)prefTree.findPreference("custom_notifications_message_tone");
		callTone = (RingtonePreference)prefTree.findPreference("custom_notifications_call_tone");

		contactHeader = null;

		callCategory = prefTree.findPreference("custom_notifications_call_category");
		messageCategory = prefTree.findPreference("custom_notifications_message_category");

		messageLight = (ListPreference)prefTree.findPreference("custom_notifications_message_light");
		messageVibration = (VibrationPreference)prefTree.findPreference("custom_notifications_message_vibration");
		messagePopup = (PopupNotificationPreference)prefTree.findPreference("custom_notifications_message_popup_notification");
		callVibration = (VibrationPreference)prefTree.findPreference("custom_notifications_call_vibration");
		
		groupChatTone = (RingtonePreference) prefTree.findPreference("custom_notifications_group_chat_tone");
		groupChatLight = (ListPreference)prefTree.findPreference("custom_notifications_group_chat_light");
		groupChatVibration = (VibrationPreference)prefTree.findPreference("custom_notifications_group_chat_vibration");
		groupChatPopup = (PopupNotificationPreference)prefTree.findPreference("custom_notifications_group_chat_popup_notification");
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setListeners(){
		// The group tone listener is attached before the superclass attaches its own.
		groupChatTone.setOnPreferenceChangeListener(new ContactSelectionListener(this));
		super.setListeners();
	}

	@Override
	public void loadSettings(){
		PoliciesTable loader = new PoliciesTable();
		globalPolicy = loader.getPolicy("settings_global", 0);
		SharedPreferences.Editor editor = prefs.edit();
		// Superclass values and group values go into one editor, so a single apply commits both.
		putPolicyValues(editor);
		
		policy = loader.getPolicy("settings_global", 1);
		// The tone is written through the editor, while light, vibration and popup are set
		// directly on their preference objects.
		editor.putString(groupChatTone.getKey(), policy.messageRingtone);
		groupChatLight.setValue(policy.messageLightColorHexString);
		groupChatVibration.setOption(policy.messageVibrateType);
		groupChatPopup.setOption(policy.messagePopupNotificationType);
		editor.apply();
		// apply updates the in-memory preferences at once, so getStoredGroupTone here already sees
		// the loaded tone.
		updateSummaries();

		// These ids are set after loading; finish matches existing channels against
		// voicemailNotificationId.
		globalPolicy.setVoicemailNotificationId("globalGroups:::Groups:::1");
		globalPolicy.setMessageNotificationId("globalMessage:::Chats:::1");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s){
		// Each group branch refreshes its summary and copies the new value into policy, so finish
		// and onSaveInstanceState save it.
		if(groupChatTone.getKey().equals(s)) {
			updateGroupTone();
		} else if(groupChatLight.getKey().equals(s)) {
			updateGroupLightSummary();
			policy.messageLightColorHexString = groupChatLight.getValue();
		} else if(groupChatVibration.getKey().equals(s)) {
			groupChatVibration.setSummary(groupChatVibration.getEntry());
			policy.messageVibrateType = groupChatVibration.getSelectedType();
		} else if(groupChatPopup.getKey().equals(s)) {
			groupChatPopup.setSummary(groupChatPopup.getEntry());
			policy.messagePopupNotificationType = (PopupNotificationPreference.Type)groupChatPopup.findOptionByValue(groupChatPopup.getValue());
		} else {
			super.onSharedPreferenceChanged(sharedPreferences, s);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void updateSummaries(){
		String tone = getStoredGroupTone();
		groupChatTone.setSummary(getRingtoneSummary(tone));
		updateGroupLightSummary();
		groupChatVibration.setSummary(groupChatVibration.getEntry());
		groupChatPopup.setSummary(groupChatPopup.getEntry());
		super.updateSummaries();
	}

	public final String getStoredGroupTone() {
		// Falls back to the system default notification sound when no group tone is stored.
		return prefs.getString(groupChatTone.getKey(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
	}

	public final void updateGroupTone() {
		String tone = getStoredGroupTone();
		groupChatTone.setSummary(getRingtoneSummary(tone));
		policy.messageRingtone = getStoredGroupTone();
	}

	@SuppressWarnings("deprecation")
	public final void updateGroupLightSummary() {
		CharSequence entry = groupChatLight.getEntry();
		// An empty entry shows the "none" label instead of a blank summary.
		if(TextUtils.isEmpty(entry))
			entry = getString(R.string.messages_light_string_none);
		groupChatLight.setSummary(entry);
	}

	@Override
	public String getDefaultLabel(){
		return "Default";
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// the group chat settings too, as the recreated screen reloads them
		if(policy != null)
			policy.save();
	}

	@Override
	public void finish(){
		// Notification channels exist only from Android O; older versions skip straight to saving
		// the policy.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			VibrationPreference.Type type = VibrationPreference.Type.TYPE_OFF;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			boolean flag = false;
			// an existing group chat channel is recreated under a new id so the changed sound and vibration apply
			for(NotificationChannel channel : mNotificationManager.getNotificationChannels()) {
				// Only a channel in the "Groups" group whose id equals the current voicemail id is
				// replaced.
				if(channel.getGroup() != null && channel.getGroup().equals("Groups") && channel.getId().equals(globalPolicy.voicemailNotificationId)){
					flag = true;
					mNotificationManager.deleteNotificationChannel(globalPolicy.voicemailNotificationId);
					globalPolicy.addVoicemailGroup();
					NotificationChannel newChannel = new NotificationChannel(globalPolicy.voicemailNotificationId, "Default", NotificationManager.IMPORTANCE_DEFAULT);
					newChannel.setShowBadge(true);
					newChannel.setSound(policy.getMessageRingtone(), null);
					// Vibration stays on unless the group policy's type is TYPE_OFF.
					newChannel.enableVibration(!policy.messageVibrateType.equals(type));
					newChannel.setGroup("Groups");
					mNotificationManager.createNotificationChannel(newChannel);
				}
			}
			// When no matching channel exists, one is created under the current id with the same
			// settings.
			if(!flag){
				NotificationChannel channel = new NotificationChannel(globalPolicy.voicemailNotificationId, "Default", NotificationManager.IMPORTANCE_DEFAULT);
				channel.setShowBadge(true);
				channel.setSound(policy.getMessageRingtone(), null);
				channel.enableVibration(!policy.messageVibrateType.equals(type));
				channel.setGroup("Groups");
				mNotificationManager.createNotificationChannel(channel);
			}
		}
		policy.save();
		super.finish();
	}

	@Override
	public void setupAdditionalPreferences(){
	}

	@Override
	public String getScreenTitle(){
		return getString(R.string.settings_notifications);
	}

	@Override
	public int getPreferencesResource(){
		return R.xml.settings_notifications;
	}

}
