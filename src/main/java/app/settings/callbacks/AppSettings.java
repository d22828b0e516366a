package app.settings.callbacks;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.account.AccountAuthenticator;
import app.callutil.AppInfo;

import unique.packagename.VippieApplication;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * The account and its settings, one per process. Every getter reads the in-memory
 * {@link SettingsStore}, which is loaded from the default SharedPreferences when this is built;
 * every setter changes the store and writes that one key back to the preferences at once.
 */
public class AppSettings implements SettingsMarker {

    private static volatile AppSettings instance;

    /**
     * One store, under each of the names the callers read it by.
     */
    public final SettingsStore settingsStore, store, settings, settingStore, config, preferences, prefs,
            globalPreferences;

    AppSettings(Context context) {
        Context appContext = context instanceof Application ? context : context.getApplicationContext();
        settingsStore = store = settings = settingStore = config = preferences = prefs = globalPreferences =
                new SettingsStore(appContext, "");
    }

    /**
     * Builds the settings on first use from the application context; the application must have
     * been created.
     */
    public static synchronized void ensureInitialized() {
        if (instance == null) {
            if (VippieApplication.instance == null) {
                throw new IllegalStateException("AppSettings used before the application was created");
            }
            instance = new AppSettings(VippieApplication.instance);
        }
    }

    public static AppSettings getInstance() {
        ensureInitialized();
        return instance;
    }

    public SettingsStore getStore() {
        return settingsStore;
    }

    private String value(String key) {
        SettingsStore.Setting setting = settingsStore.settings.get(key);
        return setting != null ? setting.value : null;
    }

    private boolean flag(String key) {
        SettingsStore.Setting setting = settingsStore.settings.get(key);
        return setting != null && setting.getBoolean();
    }

    /**
     * Puts a string setting into the store and its key into the preferences. An unknown key or
     * one of another type changes nothing.
     */
    private void putString(String key, String value) {
        if (settingsStore.setString(key, value)) {
            persist(key);
        }
    }

    private void putBoolean(String key, boolean value) {
        if (settingsStore.setBoolean(key, value)) {
            persist(key);
        }
    }

    /**
     * Writes one setting to the default preferences in its own type; apply() makes it visible to
     * every reader of the preferences at once and saves it to disk in the background.
     */
    private void persist(String key) {
        SettingsStore.Setting setting = settingsStore.settings.get(key);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(settingsStore.context).edit();
        switch (setting.type) {
            case 2:
                editor.putBoolean(key, setting.getBoolean());
                break;
            case 3:
                editor.putInt(key, setting.getInt());
                break;
            default:
                editor.putString(key, setting.value);
                break;
        }
        editor.apply();
    }

    /**
     * Re-reads every persistent setting from the default preferences, dropping unsaved changes.
     */
    public void reload() {
        settingsStore.loadFrom(PreferenceManager.getDefaultSharedPreferences(settingsStore.context));
    }

    /**
     * Like reload, but non-persistent settings go back to their defaults as well.
     */
    public void refresh() {
        settingsStore.resetToDefaults();
        reload();
    }

    /**
     * Writes every persistent setting to the default preferences.
     */
    public void write() {
        settingsStore.saveToDefaultPrefs();
    }

    // Account

    public String getUsername() {
        return value("settings_key_user_name");
    }

    public String getUserName() {
        return getUsername();
    }

    public String getLogin() {
        return getUsername();
    }

    public void setUserName(String userName) {
        putString("settings_key_user_name", userName);
    }

    public String getPassword() {
        return value("settings_key_password");
    }

    public void setPassword(String password) {
        putString("settings_key_password", password);
    }

    /**
     * The stored SIP password; empty when the user has never signed in or has signed out.
     */
    public String getStoredCredential() {
        return getPassword();
    }

    public String getDisplayName() {
        return value("settings_key_display_name");
    }

    public void setDisplayName(String displayName) {
        putString("settings_key_display_name", displayName);
    }

    /**
     * The number shown as caller id: the caller id screen stores its choice as the display name.
     */
    public String getDisplayNumber() {
        return getDisplayName();
    }

    public String getCountryCode() {
        return value("settings_key_country_code");
    }

    public void setCountryCode(String countryCode) {
        putString("settings_key_country_code", countryCode);
    }

    public void setCountryIso(String countryIso) {
        putString("settings_key_country_iso", countryIso);
    }

    /**
     * The calling code that local numbers are completed with.
     */
    public String getPrefix() {
        return getCountryCode();
    }

    /**
     * The number the account was registered with, else the MSISDN.
     */
    public String getPrimaryNumber() {
        String number = value("settings_key_registration_username");
        return TextUtils.isEmpty(number) ? value("settings_key_msisdn") : number;
    }

    public String getPhoneNumber() {
        return getPrimaryNumber();
    }

    public String getNumber() {
        return getPrimaryNumber();
    }

    public void setRegPhoneNumber(String number) {
        putString("settings_key_registration_username", number);
    }

    /**
     * True while the contacts sync adapter runs for the app's account. Without the permission to
     * read sync state it gives false.
     */
    public boolean isSyncInProgress() {
        try {
            Account account = AccountAuthenticator.getAccount(settingsStore.context);
            return account != null && ContentResolver.isSyncActive(account, ContactsContract.AUTHORITY);
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean isContactsSyncEnabled() {
        return flag("settings_key_contacts_sync_enable");
    }

    public boolean isContactSyncEnabled() {
        return isContactsSyncEnabled();
    }

    public void setContactsSync(boolean enabled) {
        putBoolean("settings_key_contacts_sync_enable", enabled);
    }

    // SIP

    public String getSipServer() {
        return value("settings_key_sip_server");
    }

    public String getDomain() {
        return getSipServer();
    }

    /**
     * The outbound proxy when one is set, else the SIP server itself.
     */
    public String getProxy() {
        String proxy = value("settings_key_outbound_proxy");
        return TextUtils.isEmpty(proxy) ? getSipServer() : proxy;
    }

    /**
     * The SIP port, or 0 when the stored text is not a number.
     */
    public int getPort() {
        try {
            return Integer.parseInt(value("settings_key_sip_port").trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Host to put in the Contact header instead of the one the SIP stack finds; empty lets the
     * stack choose.
     */
    public String getContactAddress() {
        return value("settings_key_contact_address");
    }

    public String getTurnServer() {
        return value("settings_key_turn_server");
    }

    /**
     * Media goes only through the TURN relay when TURN is on and forced.
     */
    public boolean isRelayEnabled() {
        return flag("settings_key_enabled_turn") && flag("settings_key_forced_turn");
    }

    public boolean isIceRelay() {
        return isRelayEnabled();
    }

    /**
     * Any call security mode other than "0" encrypts the media.
     */
    public boolean isSecureMedia() {
        String mode = value("settings_key_call_security_mode");
        return !TextUtils.isEmpty(mode) && !"0".equals(mode.trim());
    }

    /**
     * Whether the SIP service may start again on its own after it was released.
     */
    public Boolean getReleaseOption() {
        return Boolean.valueOf(flag("settings_key_service_auto_start"));
    }

    /**
     * Auto start is allowed and the account has everything a registration needs.
     */
    public boolean isAutoRegisterPossible() {
        return flag("settings_key_service_auto_start")
                && !TextUtils.isEmpty(getUsername())
                && !TextUtils.isEmpty(getPassword())
                && !TextUtils.isEmpty(getProxy())
                && getPort() > 0;
    }

    public boolean isVoicemailAvailable() {
        return flag("settings_voicemail_enabled");
    }

    // Callthrough

    public boolean isCallthroughEnabled() {
        return flag("settings_key_callthru_enabled");
    }

    /**
     * Callthrough is switched on and an access number has been stored for it.
     */
    public boolean isCallThroughActive() {
        if (!isCallthroughEnabled()) {
            return false;
        }
        String access = settingsStore.context.getSharedPreferences("CALLTHROUGH", Context.MODE_PRIVATE)
                .getString("ACCESS", "-1");
        return !TextUtils.isEmpty(access) && !"-1".equals(access);
    }

    // Media and messages

    public boolean isVideoUpsideDown() {
        return flag("settings_key_video_preview_horizontal_flip_fix");
    }

    public boolean isVibrationEnabled() {
        return flag("settings_key_vibration");
    }

    public boolean isSoundEnabled() {
        return flag("settings_key_keytones");
    }

    public boolean isReadReceiptsEnabled() {
        return flag("settings_read_receipts_enabled");
    }

    /**
     * Messages opened are reported to the sender as read only with read receipts on.
     */
    public boolean shouldMarkStateRead() {
        return isReadReceiptsEnabled();
    }

    /**
     * The avatar shape, stored as the ordinal of the enum; an unknown value gives the default.
     */
    public AppImageLoader.TypePhoto getPhotoType() {
        AppImageLoader.TypePhoto[] types = AppImageLoader.TypePhoto.values();
        try {
            int ordinal = settingsStore.settings.get("type_photo").getInt();
            if (ordinal >= 0 && ordinal < types.length) {
                return types[ordinal];
            }
        } catch (RuntimeException e) {
            // not a number: the default below
        }
        return AppInfo.photoType;
    }
}
