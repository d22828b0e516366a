/*
 * Hosts the settings screen as a header-based preference activity, along with the preference
 * fragments that its headers open. The activity loads its headers from an XML resource and trims
 * the list before wrapping it in a custom adapter. Header clicks open other screens or show logout
 * and deactivate confirmation dialogs. Static helpers bind preference summaries to stored values,
 * remove the device account and post a deactivation request, and the handler dispatches some of
 * them by message code. The nested fragments cover contact sync with runtime permissions,
 * contact-upload flags kept as account user data, voicemail settings loaded and saved by
 * background tasks, video options and SIP fields.
 */
package unique.packagename.settings;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.callmama.rcs.R;

import lib.voip.log.AppLog;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks;

import app.greeting.GreetingDeleter;
import app.core.net.HttpClient;
import app.push.RegistrationCallback;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.DeactivateResponseHandler;
import app.settings.callbacks.DialogCancelListener;
import app.settings.callbacks.DialogDismissListener;
import app.settings.callbacks.LogoutCallback;
import app.settings.callbacks.LogoutConfirmListener;
import app.settings.callbacks.LogoutDialogListener;
import app.settings.preference.SettingsActivity2;
import app.settings.preference.HeaderAdapter;
import app.settings.preference.SettingsFragment;
import app.account.AccountAuthenticator;
import app.core.voicemail.model.VoicemailSettings;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;

import unique.packagename.VippieApplication;
import unique.packagename.block.BlockListActivity;
import unique.packagename.codec.Codec;
import unique.packagename.codec.CodecActivity;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.settings.preference.PreferenceGreetingVoicemail;
import unique.packagename.voicemail.greeting.GreetingManager;

/**
 * Permission results reach this activity through onRequestPermissionsResult, which hands them to
 * EasyPermissions; EasyPermissions then calls onPermissionsGranted or onPermissionsDenied here.
 */
public class SettingsActivity extends SettingsActivity2 implements RegistrationCallback,
																   PermissionCallbacks {

	/**
	 * SystemPreferences uses this request code when it asks for contact permissions, and
	 * onPermissionsGranted acts only on this code.
	 */
	private static final int CONTACTS_SYNC_REQUEST_COD = 13;
	/**
	 * Request code for the caller-ID screen. onActivityResult reads the action string of that
	 * screen's result intent as the new display name.
	 */
	private static final int RQST_DISPLAY_NAME_COD = 10;

	/**
	 * Dispatches on msg.what. Code 0 calls syncContacts, which starts a DeactivateResponseHandler
	 * on a new thread. Code 1 removes the device account, and code 2 exits the app. Any other code
	 * is ignored. The handler is created without a Looper argument, so it runs on the thread that
	 * builds the activity.
	 */
	public final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					SettingsActivity.syncContacts(SettingsActivity.this);
					break;
				case 1:
					SettingsActivity.removeContactsAccount(SettingsActivity.this);
					break;
				case 2:
					VippieApplication.exitApplication();
					break;
			}

		}
	};
	/**
	 * Shared by every preference passed to bindSummaryToValue and by the SIP call-log preference.
	 * It returns true, so the new value is always accepted and saved. The value must be non-null
	 * because toString() is called on it first.
	 */
	public static OnPreferenceChangeListener preferenceChangeListener = new OnPreferenceChangeListener(){
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;

				// Shows the label for the stored value. For example, if the value sits at index 1
				// of the entry values, entries[1] becomes the summary. A value that is not in the
				// list gives index -1, and the summary is cleared.
				int index = listPreference.findIndexOfValue(stringValue);
				preference.setSummary(index >= 0
					? listPreference.getEntries()[index]
					: null);
			} else if ("settings_key_password".equals(preference.getKey())) {
				// The password is never shown as a summary.
			} else if (preference instanceof RingtonePreference) {
				// An empty ringtone value is shown as silent. Any other value is parsed as a URI
				// and looked up through RingtoneManager.
				if (TextUtils.isEmpty(stringValue))    {
					// Empty values correspond to 'silent' (no ringtone).
					preference.setSummary(R.string.pref_ringtone_silent);
				} else {
					Ringtone ringtone = RingtoneManager.getRingtone(
							preference.getContext(), Uri.parse(stringValue)
					);

					if (ringtone == null) {
						// Clear the summary if there was a lookup error.
						preference.setSummary(null);
					} else {
						// Set the summary to reflect the new ringtone display
						// name.
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}
			} else {
				// Any other preference shows its raw value. A Boolean passed in from
				// SipPreferences therefore shows as "true" or "false".
				preference.setSummary(stringValue);
			}

			return true;
		}
	};
	/**
	 * Set by onBuildHeaders to the same list object the framework fills, so changes made here also
	 * change that list. setListAdapter reads it, and builds its own copy from the adapter while it
	 * is still null.
	 */
	public List<Header> headers;

	/**
	 * Returns at once. The DeactivateResponseHandler runs on a separate thread, away from the UI
	 * thread.
	 */
	public static void syncContacts(SettingsActivity settingsActivity) {
		new Thread(new DeactivateResponseHandler(settingsActivity)).start();
	}

	/**
	 * Any running contact sync is cancelled before the account is removed, so no sync runs during
	 * removal. LogoutCallback receives the removal result. If there is no account, nothing needs
	 * removing and the app exits directly.
	 */
	public static void removeContactsAccount(SettingsActivity settingsActivity) {
		AccountManager am = AccountManager.get(settingsActivity);
		Account account = AccountAuthenticator.getAccount(settingsActivity);

		if (account != null) {
			ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);
			am.removeAccount(account, new LogoutCallback(settingsActivity), null);
		} else {
			VippieApplication.exitApplication();
		}
	}

	/**
	 * Makes a blocking HTTP post with the account's username and password as form fields "l" and
	 * "p". Android throws if network calls run on the main thread, so call this from a background
	 * thread. Returns the response body, or null after logging any exception.
	 */
	public static String deactivateAccount(SettingsActivity settingsActivity) {
		String response_body = null;
		ArrayList<NameValuePair> lstNameValuePairs = new ArrayList<NameValuePair>(2);
		AppSettings account = (AppSettings) VippieApplication.getAccount();
		lstNameValuePairs.add(
				new BasicNameValuePair("l", account.getUsername()));
		lstNameValuePairs.add(
				new BasicNameValuePair("p", account.getPassword()));
		HttpClient httpClient = new HttpClient();
		try {
			response_body = httpClient.post(
					lstNameValuePairs,
					null,
					VippieApplication.getDataManager().buildUrl("/remove.ashx"),
					null).body;
		} catch (Exception e) {
			AppLog.Logger.error("Error deactivating account ", e);
		}
		return response_body;
	}

	/**
	 * Attaches the shared listener, then calls it once with the stored value so the summary is
	 * filled before the user changes anything. The preference must be stored as a String, because
	 * getString throws ClassCastException on other types. A missing value gives "", which shows as
	 * silent for a ringtone, clears a list summary, and leaves other types blank.
	 */
	public static void bindSummaryToValue(Preference preference) {
		preference.setOnPreferenceChangeListener(preferenceChangeListener);

		preferenceChangeListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext())
								 .getString(preference.getKey(), "")
		);
	}

	/**
	 * Acts only on the contact-sync request code. It clears the finished-sync user-data key on the
	 * account, then relaunches the app's launch activity with CLEAR_TOP and finishes this screen,
	 * so the app restarts with permissions in place.
	 */
	@Override
	public void onPermissionsGranted(int reqCode, List<String> permList) {
		if (reqCode == CONTACTS_SYNC_REQUEST_COD) {

			AccountManager am = AccountManager.get(this);
			am.setUserData(AccountAuthenticator.getAccount(this), "com.callmama.rcs.CONTACTS_FINISHED_SYNC", "");
			Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			Activity activity = this;
			activity.finish();
		}
	}

	/**
	 * Acts only when at least one permission is permanently denied; otherwise it does nothing. It
	 * then shows the library's app-settings dialog so the user can grant the permission in system
	 * settings. Each label falls back to the library or platform default string when its custom
	 * value is empty.
	 */
	@Override
	public void onPermissionsDenied(int reqCode, List<String> permList) {
		boolean displayCustomString = EasyPermissions.somePermissionPermanentlyDenied(this, permList);
		if (displayCustomString) {
			String custom_rationale_tv_str = null;
			if (TextUtils.isEmpty(custom_rationale_tv_str))
				custom_rationale_tv_str = getString(pub.devrel.easypermissions.R.string.rationale_ask_again);

			String custom_title_tv_str = null;
			if (TextUtils.isEmpty(custom_title_tv_str))
				custom_title_tv_str = getString(pub.devrel.easypermissions.R.string.title_settings_dialog);

			String custom_pos_btn_str = null;
			if (TextUtils.isEmpty(custom_pos_btn_str))
				custom_pos_btn_str = getString(android.R.string.ok);

			String custom_neg_btn_str = null;
			if (TextUtils.isEmpty(custom_neg_btn_str))
				custom_neg_btn_str = getString(android.R.string.cancel);

			AppSettingsDialog
					appSettingsDialog =
					new AppSettingsDialog.Builder(this)
										  .setThemeResId(-1)
										  .setRationale(custom_rationale_tv_str)
										  .setTitle(custom_title_tv_str)
										  .setPositiveButton(custom_pos_btn_str)
										  .setNegativeButton(custom_neg_btn_str)
										  .setRequestCode(16061)
										  .build();
			appSettingsDialog.show();
		}
	}

	/**
	 * PreferenceActivity calls this before it creates a fragment named by a header or an intent.
	 * Only these six fragment classes are accepted. Any other name returns false, and the
	 * framework refuses to load that fragment.
	 */
	public boolean isValidFragment(String fragmentName) {
		if (SettingsFragment.class.getName().equals(fragmentName) ||
			SipPreferences.class.getName().equals(fragmentName) ||
			ScreenVideoPreferences.class.getName().equals(fragmentName) ||
			VoiceMailPreferences.class.getName().equals(fragmentName) ||
			ContactSyncPreferences.class.getName().equals(fragmentName) ||
			SystemPreferences.class.getName().equals(fragmentName)
				) {
			return true;
		}
		return false;
	}

	/**
	 * Only successful results with request code 10 are handled. The new display name comes from
	 * the result intent's action string, not from an extra.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case RQST_DISPLAY_NAME_COD:
					((AppSettings) VippieApplication.getAccount())
							.setDisplayName(data.getAction());
					break;
			}
		}
	}

	public void onAttachFragment(Fragment fragment) {
		if (fragment instanceof SystemPreferences) {
			SystemPreferences s = (SystemPreferences) fragment;
		}
		super.onAttachFragment(fragment);
	}

	/**
	 * Loads headers from the XML resource and keeps a reference to the framework's list. The
	 * header matched by the raw numeric id shows the app version name, and the terms-of-service
	 * header shows the same address that onHeaderClick opens.
	 */
	@TargetApi(11)
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.settings, target);
		this.headers = target;
		for (Header header : this.headers) {
			if (header.id == 2131297381L) {
				header.summary = VippieApplication.getVersionName();
			}
			if (header.id == R.id.headerTermsOfService) {
				header.summary = "https://www.voice-service.example";
			}
		}

		this.headers.remove(null);
	}

	/**
	 * The settings store is loaded from the default shared preferences before any fragment reads
	 * it. The Up arrow is enabled only when an action bar exists, and onOptionsItemSelected
	 * handles it by finishing.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppSettings.getInstance().settingStore.loadFrom(PreferenceManager.getDefaultSharedPreferences(this));

		ActionBar actionBar = getDelegate().getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}


	}

	/**
	 * The superclass runs first, so headers that name a fragment still open it. The branches below
	 * then handle headers by id. Logout and deactivate show confirmation dialogs that use
	 * different yes and cancel listeners. Headers with no matching branch get no extra handling.
	 */
	@Override
	public void onHeaderClick(Header headerType, int header) {
		super.onHeaderClick(headerType, header);

		long headerId = headerType.id;

		if(headerId == R.id.headerStarred){

			Intent starredMessages = new Intent(this, StarredMessagesActivity.class);
			starredMessages.putExtra("all", true);
			startActivity(starredMessages);

		} else if (headerId == R.id.headerSettingsCallerId) {

			// Started for a result with request code 10, so onActivityResult can store the
			// returned display name.
			startActivityForResult(new Intent(this, UserDidNumberActivity.class), RQST_DISPLAY_NAME_COD);

		} else if (headerId == R.id.headerNotifications) {

			startActivity(new Intent(this, SettingsNotificationsActivity.class));

		} else if (headerId == R.id.headerActivate) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settings_logout_title);
			String message = getString(R.string.settings_logout_msg);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.button_yes, new LogoutDialogListener(this));
			builder.setNegativeButton(R.string.button_cancel, new DialogCancelListener(this));
			builder.create().show();

		} else if (headerId == R.id.headerDeactivate) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settings_deactivate_title);
			String message = getString(R.string.settings_deactivate_msg);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.button_yes, new LogoutConfirmListener(this));
			builder.setNegativeButton(R.string.button_cancel, new DialogDismissListener(this));
			builder.create().show();

		} else if (headerId == R.id.headerTermsOfService) {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://www.voice-service.example"));
			startActivity(intent);

		} else if (headerId == R.id.headerSipAccount) {

			startActivity(new Intent(this, CallthroughActivity.class));

		} else if (headerId == R.id.headerBlock) {

			startActivity(new Intent(this, BlockListActivity.class));

		}

	}

	/**
	 * Two panes are used only on extra-large screens. The size bits are masked out of screenLayout
	 * and compared as numbers. For example, a large screen (3) is below extra-large (4), so it
	 * gets a single pane.
	 */
	@Override
	public boolean onIsMultiPane() {
		return (this.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Up finishes this activity and returns to the previous screen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * EasyPermissions maps the result to granted and denied lists, then calls this activity's
	 * PermissionCallbacks methods.
	 */
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * On the first call, builds the header list from the adapter's items, adding every index. It
	 * then drops the first and last entries of the stored list and wraps the rest in HeaderAdapter
	 * with a divider layout. For example, 8 headers end up as 6. Each call trims the stored list
	 * again. A list with fewer than one entry makes remove(0) throw.
	 */
	public void setListAdapter(ListAdapter adapter) {
		if (this.headers == null) {
			this.headers = new ArrayList<Header>();
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				if (i != 2) {
					this.headers.add((Header) adapter.getItem(i));
				} else {
					if (i == 3) {
						if (((AppSettings) VippieApplication.getAccount()).isVoicemailAvailable()) {
							this.headers.add((Header) adapter.getItem(i));
						}
					} else {
						this.headers.add((Header) adapter.getItem(i));
					}
				}
			}
		}
		this.headers.remove(0);
		this.headers.remove(this.headers.size() - 1);
		HeaderAdapter ha = new HeaderAdapter(this, this.headers, R.layout.custom_header_view_with_divider, true);

		super.setListAdapter(ha);
	}

	/**
	 * Fragment for the contact-sync checkbox. It asks for contact permissions when they are
	 * missing, and relaunches the app when sync is turned on so the new setting takes effect.
	 */
	public static class SystemPreferences extends SettingsFragment {

		public CheckBoxPreference contactsSyncPreference;

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.screen_system_settings);

			contactsSyncPreference = (CheckBoxPreference) findPreference("settings_contacts_sync_enable");
			// The summary string is formatted with the app's label taken from its application
			// info.
			contactsSyncPreference.setSummary(getResources()
					.getString(R.string.settings_key_contacts_sync_summary,
							   getActivity()
									   .getApplicationInfo()
									   .loadLabel(getActivity().getPackageManager())));

			boolean canReadContacts =
					ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
							== PackageManager.PERMISSION_GRANTED;
			// Without read access, the stored sync setting is forced off so it cannot claim sync
			// is enabled.
			if (!canReadContacts) {
				AppSettings.getInstance().setContactsSync(false);
			}
			// Starts unchecked. The checkbox is set from the stored setting only below, once both
			// contact permissions are confirmed.
			contactsSyncPreference.setChecked(false);
			// A checkbox calls its change listener before it stores the new value, so isChecked()
			// here returns the previous state. When that state was checked, the state is written
			// to account settings, the finished-sync flag is cleared and the app restarts from its
			// launch intent.
			contactsSyncPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object value) {
					CheckBoxPreference contactsSyncPreferenceCheckBox = (CheckBoxPreference) preference;
					if (contactsSyncPreferenceCheckBox.isChecked()) {
						((AppSettings) VippieApplication.getAccount()).setContactsSync(contactsSyncPreferenceCheckBox.isChecked());

						AccountManager am = AccountManager.get(getActivity());
						am.setUserData(AccountAuthenticator.getAccount(getActivity()), "com.callmama.rcs.CONTACTS_FINISHED_SYNC", "");
						Intent i =
								getActivity().getPackageManager()
										.getLaunchIntentForPackage(getActivity().getPackageName());
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						getActivity().finish();
					}

					return true;
				}
			});
			String[] perms = {Manifest.permission.READ_CONTACTS,
					Manifest.permission.WRITE_CONTACTS};
			// Both READ_CONTACTS and WRITE_CONTACTS must be held before the checkbox shows the
			// stored sync setting.
			if (EasyPermissions.hasPermissions(getActivity(), perms)) {
				contactsSyncPreference.setChecked(AppSettings.getInstance().isContactsSyncEnabled());
				// The click listener runs after the checkbox has toggled, so isChecked() is the
				// new state. That state is saved, and turning sync on clears the finished-sync
				// flag and restarts the app.
				contactsSyncPreference.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {
							public boolean onPreferenceClick(Preference paramPreference) {
								((AppSettings) VippieApplication.getAccount()).setContactsSync(contactsSyncPreference.isChecked());
								if (contactsSyncPreference.isChecked()) {
									AccountManager am = AccountManager.get(getActivity());
									am.setUserData(AccountAuthenticator.getAccount(getActivity()), "com.callmama.rcs.CONTACTS_FINISHED_SYNC", "");
									Intent i =
											getActivity().getPackageManager()
													.getLaunchIntentForPackage(getActivity().getPackageName());
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
									getActivity().finish();
								}

								return true;
							}
						});
			} else {
				// Without permissions, a click requests both of them and resets the checkbox to
				// unchecked. The result comes back through the activity as
				// CONTACTS_SYNC_REQUEST_COD, and onPermissionsGranted restarts the app.
				contactsSyncPreference.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								EasyPermissions.requestPermissions(getActivity(),
									"We require Contact Permission.",
									CONTACTS_SYNC_REQUEST_COD,
									perms);
								((CheckBoxPreference) preference).setChecked(false);
								return false;
							}
						});

			}
		}
	}

	/**
	 * Fragment for the contact-upload checkbox. Its state is kept as the string "true" or "false"
	 * in the account's user data, not in shared preferences.
	 */
	public static class ContactSyncPreferences extends SettingsFragment {

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.contact_sync_preferences);

			final CheckBoxPreference uploadPreference = (CheckBoxPreference) findPreference("settings_key_contact_sync_upload_enable");
			final AccountManager accountManager = AccountManager.get(getActivity());
			final Account account = AccountAuthenticator.getAccount(getActivity());
			if (account != null) {
				String contactsSyncUploadEnabled = accountManager
						.getUserData(account, "contacts_sync_upload_contact_enable");
				// A missing or empty value shows as unchecked. Otherwise Boolean.valueOf accepts
				// "true" in any case and treats every other string as false.
				uploadPreference.setChecked(TextUtils
													.isEmpty(contactsSyncUploadEnabled) ? false : Boolean
						.valueOf(contactsSyncUploadEnabled));
			}
			// Runs after the toggle, so it stores the new state, then requests a manual, expedited
			// contacts sync so the change is applied at once. With no account, nothing is stored
			// or synced, although the checkbox still toggles.
			uploadPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					if (account == null) {
						return true;
					}
					accountManager.setUserData(account,
											   "contacts_sync_upload_contact_enable",
											   String.valueOf(uploadPreference.isChecked()));

					Bundle extras = new Bundle();
					extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
					extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
					ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);

					return true;
				}
			});

		}
	}

	/**
	 * Fragment for the voicemail server settings. It shares its task, settingsChanged and
	 * showProgress fields with the inner tasks, and starts a new task only while task is null.
	 */
	public static class VoiceMailPreferences extends SettingsFragment {
		public VoiceMailTask task;
		/**
		 * Passed to the save task as its finishOnDone flag. It is true by default, and both
		 * listeners set it to false before saving, so saves started from them leave the activity
		 * open.
		 */
		public boolean showProgress = true;
		/**
		 * Gates saveSettingsIfChanged. The listeners set it, and the save task's onTaskFinished
		 * clears it whether or not the save succeeded.
		 */
		public boolean settingsChanged = false;

		/**
		 * A voicemail state of "-1" means disabled, and any other value means enabled. The email
		 * summary is replaced only when the email is non-empty. The email and greeting preferences
		 * are then enabled or disabled to match the checkbox.
		 */
		public static void applySettings(VoiceMailPreferences settingsActivity, VoicemailSettings settings) {

			boolean isVoicemailEnabled = !settings.voicemailState.equals("-1");
			CheckBoxPreference newFlag = (CheckBoxPreference) settingsActivity.findPreference("settings_key_voicemail_enable");
			newFlag.setChecked(isVoicemailEnabled);

			String email = settings.email;
			if (!email.isEmpty()) {
				Preference emailEditText = settingsActivity.findPreference("settings_key_voicemail_email");
				emailEditText.setSummary(email);
			}

			settingsActivity.updateEnabledState();
		}

		/**
		 * Returns false without doing anything when nothing has changed. Otherwise it builds new
		 * settings from the screen: the email comes from the summary, with the placeholder text
		 * mapped to "", and the checkbox becomes "0" or "-1". Turning voicemail off also starts a
		 * GreetingDeleter. If a task is already running, nothing is sent, yet the method still
		 * returns true and settingsChanged stays set.
		 */
		public static boolean saveSettingsIfChanged(VoiceMailPreferences settingsActivity) {
			if (settingsActivity.settingsChanged) {
				VoicemailSettings newSettings = new VoicemailSettings();
				String email = settingsActivity.findPreference("settings_key_voicemail_email").getSummary().toString();

				// if user hasn't set email, save it as "" instead of displaying the 
				// default text
				if (email.equals(settingsActivity.getString(R.string.settings_key_voicemail_set_email))) {
					newSettings.email = "";
				} else {
					newSettings.email = email;
				}

				boolean newVmValue = ((CheckBoxPreference) settingsActivity.findPreference("settings_key_voicemail_enable")).isChecked();
				newSettings.voicemailState = newVmValue ? "0" : "-1";

				if (!newVmValue) {
					PreferenceGreetingVoicemail recordPref = ((PreferenceGreetingVoicemail) settingsActivity.findPreference("settings_key_voicemail_record"));
					GreetingManager greetingManager = recordPref.greetingManager;
					GreetingDeleter greetingDeleter = new GreetingDeleter(greetingManager);
					greetingDeleter.start();
				}

				if (settingsActivity.task == null) {
					settingsActivity.task =
							settingsActivity.new VoiceMailSaveTask(settingsActivity.getActivity(),
																   newSettings,
																   settingsActivity
																		   .getText(R.string.please_wait).toString(),
																   "",
																   settingsActivity.showProgress);
					settingsActivity.task.execute(new Void[0]);
				}

				return true;
			}

			return false;
		}

		/**
		 * The email and greeting preferences are usable only while the voicemail checkbox is
		 * checked.
		 */
		public final void updateEnabledState() {
			CheckBoxPreference vmEnabled = (CheckBoxPreference) findPreference("settings_key_voicemail_enable");
			Preference emailPref = findPreference("settings_key_voicemail_email");

			emailPref.setEnabled(vmEnabled.isChecked());
			Preference greetingPref = findPreference("settings_key_voicemail_record");
			greetingPref.setEnabled(vmEnabled.isChecked());
		}

		/**
		 * Inflates the screen and attaches listeners, starts fetching the current settings, then
		 * shows a placeholder email summary. When the fetch finishes, applySettings overwrites
		 * that summary.
		 */
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.voicemail_preferences);
			setHasOptionsMenu(true);

			CheckBoxPreference vmEnabled = (CheckBoxPreference) findPreference("settings_key_voicemail_enable");

			// Runs after the checkbox toggles, so the save reads its new state. A change is
			// assumed on every click without comparing old and new values.
			vmEnabled.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference paramPreference) {

					settingsChanged = true;  // dont care about checking for changes
					showProgress = false;

					saveSettingsIfChanged(VoiceMailPreferences.this);

					return true;
				}
			});

			Preference emailPref = findPreference("settings_key_voicemail_email");

			// The summary is updated before saving because saveSettingsIfChanged reads the email
			// from the summary. Returning true also stores the value in the preference.
			emailPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object value) {
					String email = (String) value;

					preference.setSummary(email);
					settingsChanged = true;  // dont care about checking for changes
					showProgress = false;

					saveSettingsIfChanged(VoiceMailPreferences.this);

					return true;
				}
			});

			if (task == null) {
				task = new VoiceMailRetrieveTask(getActivity(),
												 getText(R.string.please_wait).toString(),
												 "");
				task.execute(new Void[0]);
			}

			// An empty email shows the set-email placeholder text. saveSettingsIfChanged
			// recognises this text and saves it back as "".
			String email = findPreference("settings_key_voicemail_email").getSummary().toString();

			EditTextPreference editTextPref = (EditTextPreference) findPreference("settings_key_voicemail_email");

			if (editTextPref != null) {
				editTextPref.setSummary(TextUtils.isEmpty(email)
												? getString(R.string.settings_key_voicemail_set_email)
												: email);
			}

		}

		/**
		 * Up starts a new SettingsActivity instead of popping this fragment.
		 */
		public boolean onOptionsItemSelected(MenuItem item) {
			// Respond to the action bar's Up/Home button
			if (item.getItemId() == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

		/**
		 * Base for the voicemail background tasks. It manages one progress dialog, cancels the
		 * task when that dialog is dismissed, and on completion or cancel clears the fragment's
		 * task field and drops its activity reference.
		 */
		public abstract class VoiceMailTask extends AsyncTask implements DialogInterface.OnDismissListener {
			public ProgressDialog progressDialog;
			public String message;
			public Activity activity;
			public String title;

			/**
			 * Shows the progress dialog straight away, so the task must be constructed on the UI
			 * thread.
			 */
			public VoiceMailTask(Activity activity, String title, String message) {
				this.message = message;
				this.title = title;
				this.activity = activity;

				setProgressVisible(true);
			}

			public abstract void onTaskFinished();

			/**
			 * Does nothing while the activity is finishing. Showing creates the dialog only once.
			 * Hiding dismisses it, logging an IllegalArgumentException if its window is already
			 * detached, then clears the field so a later show creates a fresh dialog.
			 */
			public final void setProgressVisible(boolean visible) {
				if (this.activity.isFinishing()) {
					return;
				}

				if (visible) {
					if (progressDialog == null) {
						progressDialog = ProgressDialog.show(this.activity, this.title, this.message);
						progressDialog.setCancelable(isCancelable());
						progressDialog.setOnDismissListener(this);
					}
				} else {
					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							try {
								progressDialog.dismiss();
							} catch (IllegalArgumentException ex) {
								AppLog.Logger.error("VoicemailAsyncTask ", ex);
							}
						}
						progressDialog = null;
					}
				}
			}

			/**
			 * Clears the fragment's task so a later retrieve or save can start.
			 */
			public void onCancelled() {
				super.onCancelled();
				setProgressVisible(false);
				task = null;
				this.activity = null;
			}

			public abstract boolean isCancelable();

			/**
			 * Every dismissal cancels the task, including the one from setProgressVisible(false).
			 * After the task has completed, AsyncTask ignores that cancel.
			 */
			public final void onDismiss(DialogInterface dialog) {
				cancel(true);
			}

			/**
			 * onTaskFinished runs only while the activity is still alive. The fragment's task is
			 * then cleared so another task can start.
			 */
			public void onPostExecute(Object result) {
				super.onPostExecute(result);

				setProgressVisible(false);
				if (!activity.isFinishing()) {
					onTaskFinished();
				}

				task = null;
				activity = null;
			}

			/**
			 * The dialog is requested again only when there is a message. setProgressVisible keeps
			 * a single dialog even though the constructor already showed one.
			 */
			public void onPreExecute() {
				super.onPreExecute();
				if (this.message != null) {
					setProgressVisible(true);
				}
			}
		}

		/**
		 * Fetches the current voicemail settings. The result is kept in settings, which
		 * onTaskFinished reads on the UI thread; a null result shows an error toast.
		 */
		public class VoiceMailRetrieveTask extends VoiceMailTask {
			public VoicemailSettings settings;

			public VoiceMailRetrieveTask(Activity parent, String title, String message) {
				super(parent, title, message);
			}

			public void onTaskFinished() {
				String logMessage = "MainVoicemailActivity retrieved settings : " + this.settings;
				AppLog.Logger.debug(logMessage);

				if (settings == null) {
					Toast.makeText(activity, R.string.voicemail_error_retrieving_settings, Toast.LENGTH_LONG).show();
				} else {
					VoiceMailPreferences.applySettings(VoiceMailPreferences.this, settings);
				}
			}

			@Override
			public boolean isCancelable() {
				return true;
			}

			@Override
			public Object doInBackground(Object[] params) {
				AppSettings account = (AppSettings) VippieApplication.getAccount();
				String response_body = null;
				ArrayList<NameValuePair> lstNameValuePairs = new ArrayList<NameValuePair>(2);
				lstNameValuePairs.add(
						new BasicNameValuePair("l", account.getUsername()));
				lstNameValuePairs.add(
						new BasicNameValuePair("p", account.getPassword()));
				HttpClient httpClient = new HttpClient();

				try {
					response_body = httpClient.post(
							lstNameValuePairs,
							null,
							VippieApplication.getDataManager().buildUrl("/vm.ashx"),
							null).body;
				} catch (Exception e) {
					e.printStackTrace();
				}

				String logMessage = "Voicemail response: " + response_body;
				AppLog.Logger.verbose(logMessage);

				VoicemailSettings newSettings = null;

				if (response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);

						newSettings = new VoicemailSettings();
						String email = json.getString("em");

						if ("NULL".equals(email)) {
							email = "";
						}

						newSettings.email = email;
						newSettings.voicemailState = json.getString("vm");
					} catch (Exception e) {
						AppLog.Logger.error("MainVoicemailActivity: problem parsing response", e);
						newSettings = null;
					}
				}

				this.settings = newSettings;

				return null;
			}
		}

		/**
		 * Sends one set of voicemail settings to the server. saveSucceeded is true only when the
		 * response body is exactly "200".
		 */
		public class VoiceMailSaveTask extends VoiceMailTask {
			public boolean finishOnDone;
			public boolean saveSucceeded;
			public VoicemailSettings settings;

			public VoiceMailSaveTask(Activity activity,
									 VoicemailSettings settings,
									 String dialogTitle,
									 String dialogMessage,
									 boolean finishOnDone) {
				super(activity, dialogTitle, dialogMessage);
				this.settings = settings;
				this.finishOnDone = finishOnDone;
			}

			/**
			 * Shows an error toast when the save failed. settingsChanged is cleared either way, so
			 * a failed save is not retried until the user changes something again. The enabled
			 * state is refreshed afterwards.
			 */
			public void onTaskFinished() {
				if (!saveSucceeded) {
					Toast.makeText(this.activity, R.string.voicemail_error_saving_settings, Toast.LENGTH_LONG).show();
				}

				settingsChanged = false;

				if (this.finishOnDone) {
					this.activity.finish();
				}

				updateEnabledState();
			}

			@Override
			public boolean isCancelable() {
				return true;
			}

			@Override
			public Object doInBackground(Object[] params) {
				VoicemailSettings settings = this.settings;

				ArrayList<NameValuePair> lstNameValuePairs = new ArrayList<NameValuePair>(4);
				AppSettings account = (AppSettings) VippieApplication.getAccount();
				lstNameValuePairs.add(
						new BasicNameValuePair("l", account.getUsername()));
				lstNameValuePairs.add(
						new BasicNameValuePair("p", account.getPassword()));
				lstNameValuePairs.add(new BasicNameValuePair("vm", settings.voicemailState));
				String email = settings.email;
				if (email.equals("")) {
					lstNameValuePairs.add(new BasicNameValuePair("em", "NULL"));
				} else {
					lstNameValuePairs.add(new BasicNameValuePair("em", email));
				}
				HttpClient httpClient = new HttpClient();
				try {
					String response_body = httpClient.post(
							lstNameValuePairs,
							null,
							VippieApplication.getDataManager().buildUrl("/vm.ashx"),
							null).body;
					this.saveSucceeded = "200".equals(response_body);
				} catch (Exception e) {
					AppLog.Logger.error("Error setting voicemail attachmend send email ", e);
					this.saveSucceeded = false;
				}

				return null;
			}

			/**
			 * finish() is called before the base cleanup because the base onCancelled sets
			 * activity to null.
			 */
			public void onCancelled() {
				this.activity.finish();
				super.onCancelled();
			}
		}
	}

	/**
	 * Fragment for video settings. It shows the resolution, frame rate and bitrate values as
	 * summaries, ties the bitrate field's enabled state to its checkbox, and opens the codec
	 * screen for video codecs.
	 */
	public static class ScreenVideoPreferences extends SettingsFragment {

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.screen_video_preferences);

			SettingsActivity.bindSummaryToValue(findPreference("settings_key_video_resolution"));
			SettingsActivity.bindSummaryToValue(findPreference("settings_key_video_frame_rate"));
			Preference bitRate = findPreference("settings_key_video_bitrate");
			SettingsActivity.bindSummaryToValue(bitRate);
			setHasOptionsMenu(true);
			final CheckBoxPreference enableBitRate = (CheckBoxPreference) findPreference("settings_key_video_bitrate_enabled");
			bitRate.setEnabled(enableBitRate.isChecked());
			// The checkbox supplies a Boolean, which enables or disables the bitrate field. Other
			// value types are ignored, and returning true lets the new value be stored.
			enableBitRate.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue instanceof Boolean) {
						if ((Boolean) newValue) {
							bitRate.setEnabled(true);
						} else {
							bitRate.setEnabled(false);
						}
					}
					return true;
				}
			});

			Preference vid_codecs_preference = findPreference("settings_key_video_codecs");
			vid_codecs_preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference paramPreference) {
					CodecActivity.startForType(getActivity(), Codec.TYPE.VIDEO);
					return true;
				}
			});

		}

		/**
		 * Up starts a new SettingsActivity instead of popping this fragment.
		 */
		public boolean onOptionsItemSelected(MenuItem item) {
			// Respond to the action bar's Up/Home button
			if (item.getItemId() == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Fragment for SIP account fields. Each string field shows its stored value as its summary.
	 */
	public static class SipPreferences extends SettingsFragment {

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.sip_preferences);

			setHasOptionsMenu(true);

			Preference savePref = findPreference("settings_key_save_calllogs_to_file");

			// This preference is stored as a boolean, so bindSummaryToValue (which uses getString)
			// cannot be used. The stored Boolean is passed to the listener instead.
			savePref.setOnPreferenceChangeListener(preferenceChangeListener);

			preferenceChangeListener.onPreferenceChange(savePref,
														PreferenceManager.getDefaultSharedPreferences(savePref
																							.getContext())
																		 .getBoolean(savePref.getKey(), false));
			SettingsActivity.bindSummaryToValue(findPreference("settings_key_user_name"));
			// The shared listener leaves this key's summary unchanged, so the stored password
			// never appears on screen.
			SettingsActivity.bindSummaryToValue(findPreference("settings_key_password"));
			SettingsActivity.bindSummaryToValue(findPreference("settings_key_display_name"));
			SettingsActivity.bindSummaryToValue(findPreference("settings_key_sip_server"));
			SettingsActivity.bindSummaryToValue(findPreference("settings_key_sip_port"));
			SettingsActivity.bindSummaryToValue(findPreference("settings_key_auth_user_name"));
			SettingsActivity.bindSummaryToValue(findPreference("settings_key_outbound_proxy"));
			SettingsActivity.bindSummaryToValue(findPreference("settings_key_transport"));
			SettingsActivity.bindSummaryToValue(findPreference("settings_key_dtmf_mode"));
			SettingsActivity.bindSummaryToValue(findPreference("settings_key_message_type"));
			SettingsActivity.bindSummaryToValue(findPreference("settings_key_stun_server"));
		}

		public boolean onOptionsItemSelected(MenuItem item) {
			// Respond to the action bar's Up/Home button
			if (item.getItemId() == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

}
