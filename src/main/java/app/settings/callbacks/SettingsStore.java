/*
 * Holds the app's account and preference settings in memory as one map of keyed Setting entries.
 * Each entry stores its value as a string, together with a type code, a default and a persistence
 * flag. The constructor registers every key with its default and then overlays whatever the
 * default SharedPreferences already hold. Changes made through setString, setBoolean or Setting
 * itself stay in memory until saveTo or saveToDefaultPrefs writes them back, while loadFrom,
 * resetToDefaults and clear replace the in-memory values. Settings marked non-persistent are never
 * read from or written to preferences.
 */
package app.settings.callbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import common.http.HttpRequestSender;

import java.util.HashMap;
import java.util.Map;

import app.callutil.AppInfo;

import unique.packagename.settings.preference.AutoDownloadPreference;

public class SettingsStore {


    /**
     * Default for settings_key_transport, computed once from HttpRequestSender when the class
     * loads.
     */
    public static final String TRANSPORT_TLS = HttpRequestSender.transportFor("TLS");

    /**
     * Default for settings_key_balance_url, taken from AppInfo when the class loads.
     */
    public static final String BALANCE_URL = AppInfo.nullTokenB;

    /**
     * Boxed true, unboxed into the boolean Setting constructor for first_avatar_check.
     */
    public static final Boolean TRUE_FLAG = Boolean.TRUE;
    /**
     * All four media types share this one default through the chain below, so changing the image
     * default also changes the audio, video and document defaults.
     */
    public static final AutoDownloadPreference.Type imagesDownloadType = AutoDownloadPreference.Type.AUTODOWNLOAD_NEVER;
    public static final AutoDownloadPreference.Type audioDownloadType = imagesDownloadType;
    public static final AutoDownloadPreference.Type videosDownloadType = audioDownloadType;
    public static final AutoDownloadPreference.Type documentsDownloadType = videosDownloadType;

    /**
     * Every known setting, keyed by its preference key. The map key and Setting.key are the same
     * string for each entry, which keeps lookups by key and preference reads and writes on the
     * same name. HashMap gives no iteration order, so loads and saves visit settings in no fixed
     * order.
     */
    public Map<String, Setting> settings;

    /**
     * The same map as settings, under the names the callers read it by.
     */
    public Map<String, Setting> entries, items, values;

    /**
     * Context used by the constructor for ringtone defaults and preferences, and again by
     * saveToDefaultPrefs; the store keeps it for its whole life.
     */
    public Context context = null;

    /**
     * One setting that holds its value as a string. Booleans and ints are converted on the way in
     * and parsed on the way out, so the type code must match what the value string can be parsed
     * as.
     */
    public static class Setting {
        public String key;
        public String value;
        public String defaultValue;
        // 1 = string, 2 = boolean, 3 = int
        public int type;
        /**
         * When false, loadFrom and saveTo skip the setting, so it starts from its default each
         * time a store is built.
         */
        public boolean persistent = true;

        /**
         * Boolean.parseBoolean is true only for "true" in any letter case; null or any other text,
         * such as "1", gives false.
         */
        public boolean getBoolean() {
            return Boolean.parseBoolean(value);
        }

        /**
         * Throws NumberFormatException when the value is null or not a decimal int, for example
         * after clear() or for a string such as "abc".
         */
        public int getInt() {
            return Integer.parseInt(value);
        }

        /**
         * Stores the int as decimal text, e.g. 5060 becomes "5060", so getInt reads it back
         * unchanged.
         */
        public void setInt(int value) {
            this.value = String.valueOf(value);
        }

        public void setBoolean(boolean value) {
            this.value = String.valueOf(value);
        }

        /**
         * Same as getBoolean; setBooleanValue below likewise forwards to setBoolean.
         */
        public boolean getBooleanValue() {
            return getBoolean();
        }

        public void setBooleanValue(boolean value) {
            setBoolean(value);
        }

        /**
         * Starts value at the default, so a new setting reads its default until it is loaded or
         * set; persistent stays true.
         */
        public Setting(final String key, int type, String defaultValue) {
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }


        /**
         * As above, but lets the caller mark the setting as never saved to or loaded from
         * preferences.
         */
        public Setting(final String key, int type, String defaultValue, boolean persistent) {
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
            this.persistent = persistent;
        }

        /**
         * The boolean and int overloads turn the default into text once and use that text for both
         * default and value, e.g. false becomes "false".
         */
        public Setting(final String key, int type, boolean defaultValue) {
            String value = String.valueOf(defaultValue);
            this.key = key;
            this.type = type;
            this.defaultValue = value;
            this.value = value;
        }

        public Setting(final String key, int type, boolean defaultValue, boolean persistent) {
            String value = String.valueOf(defaultValue);
            this.key = key;
            this.type = type;
            this.defaultValue = value;
            this.value = value;
            this.persistent = persistent;
        }


        /**
         * Used for type-3 settings: a default of -1 becomes "-1", which getInt parses back to -1.
         */
        public Setting(final String key, int type, int defaultValue) {
            String value = String.valueOf(defaultValue);
            this.key = key;
            this.type = type;
            this.defaultValue = value;
            this.value = value;
        }

        public Setting(final String key, int type, int defaultValue, boolean persistent) {
            String value = String.valueOf(defaultValue);
            this.key = key;
            this.type = type;
            this.defaultValue = value;
            this.value = value;
            this.persistent = persistent;
        }
    }

    /**
     * Builds the full set of settings and then loads saved values over the defaults. The map must
     * be complete before loadFrom runs, because loadFrom visits only entries already in it and
     * ignores any other preference keys.
     */
    public SettingsStore(Context context, String defaultDisplayName) {
        this.context = context;
        settings = new HashMap<String, Setting>();
        // All four names refer to the one map, so an entry added or replaced through any of them
        // is seen through the others.
        entries = items = values = settings;
        settings.put("settings_key_user_name", new Setting("settings_key_user_name", 1, ""));
        settings.put("settings_key_password", new Setting("settings_key_password", 1, ""));
        settings.put("settings_key_msisdn", new Setting("settings_key_msisdn", 1, ""));
        // Marked non-persistent, as are several entries below; these keep their defaults after
        // construction because loadFrom skips them.
        settings.put("settings_key_sip_instance", new Setting("settings_key_sip_instance", 1, "", false));
        settings.put("settings_key_reg_id", new Setting("settings_key_reg_id", 3, 0, false));
        settings.put("settings_key_country_code", new Setting("settings_key_country_code", 1, ""));
        settings.put("settings_key_country_iso", new Setting("settings_key_country_iso", 1, ""));
        settings.put("settings_key_display_name", new Setting("settings_key_display_name", 1, ""));
        settings.put("settings_key_sip_server", new Setting("settings_key_sip_server", 1, ""));
        settings.put("settings_disable_auto_server", new Setting("settings_disable_auto_server", 2, false));
        settings.put("settings_force_custom_server", new Setting("settings_force_custom_server", 2, false));
        // Ports are stored as string settings (type 1), so callers read them as text; the int is
        // converted only to build the default.
        settings.put("settings_key_sip_port", new Setting("settings_key_sip_port", 1, String.valueOf(5060)));
        settings.put("settings_key_sip_tunnel_port", new Setting("settings_key_sip_tunnel_port", 1, String.valueOf(1305)));
        settings.put("settings_key_save_calllogs_to_file", new Setting("settings_key_save_calllogs_to_file", 2, false));
        settings.put("settings_key_sip_tunnel_remote_port", new Setting("settings_key_sip_tunnel_remote_port", 1, String.valueOf(6060)));
        settings.put("settings_key_sip_tunnel_local_id", new Setting("settings_key_sip_tunnel_local_id", 1, "tunnel.example"));
        settings.put("settings_key_sip_tunnel_remote_ip", new Setting("settings_key_sip_tunnel_remote_ip", 1, "tunnel.example"));
        settings.put("region_iso", new Setting("region_iso", 1, "GB"));
        settings.put("web_server_url", new Setting("web_server_url", 1, "https://web.example/emcd/"));
        settings.put("provisioning_server_url", new Setting("provisioning_server_url", 1, ""));
        settings.put("places_server_url", new Setting("places_server_url", 1, "https://maps.googleapis.com/maps/api/place/"));
        settings.put("topup_page_url", new Setting("topup_page_url", 1, "https://server.provider.example/VUP/topup?l=login&ct=currency"));
        settings.put("bonus_page_url", new Setting("bonus_page_url", 1, "https://bonus-server.example/VUP/"));
        settings.put("settings_key_tunnel_ids", new Setting("settings_key_tunnel_ids", 1, ""));
        settings.put("settings_key_tunnel_use_next", new Setting("settings_key_tunnel_use_next", 2, false));
        settings.put("settings_key_tunnel_current", new Setting("settings_key_tunnel_current", 3 , 0));
        settings.put("settings_key_complex_connection_info", new Setting("settings_key_complex_connection_info", 1, ""));
        settings.put("settings_key_vsl_last_successfull_con", new Setting("settings_key_vsl_last_successfull_con", 1, ""));
        settings.put("settings_key_sip_presence_publish_method", new Setting("settings_key_sip_presence_publish_method", 1, "2"));
        settings.put("settings_key_auth_user_name", new Setting("settings_key_auth_user_name", 1, ""));
        settings.put("settings_key_outbound_proxy", new Setting("settings_key_outbound_proxy", 1, ""));
        settings.put("settings_key_contact_address", new Setting("settings_key_contact_address", 1, ""));
        settings.put("settings_key_stun_mode", new Setting("settings_key_stun_mode", 1, "1"));
        settings.put("settings_key_stun_server", new Setting("settings_key_stun_server", 1, ""));
        settings.put("settings_key_enabled_ice", new Setting("settings_key_enabled_ice", 2, true));
        //TURN enable & disable
        settings.put("settings_key_enabled_turn", new Setting("settings_key_enabled_turn", 2, true));
        settings.put("settings_key_turn_server", new Setting("settings_key_turn_server", 1, ""));
        settings.put("settings_key_turn_realm", new Setting("settings_key_turn_realm", 1, "VoipTurn"));
        settings.put("settings_key_turn_username", new Setting("settings_key_turn_username", 1, "test"));
        settings.put("settings_key_turn_password", new Setting("settings_key_turn_password", 1, "1234"));

        settings.put("settings_key_allow_contact_rewrite", new Setting("settings_key_allow_contact_rewrite", 2, false));
        settings.put("settings_key_default_call", new Setting("settings_key_default_call", 1, "0"));

        settings.put("settings_key_video_front_camera", new Setting("settings_key_video_front_camera", 2, true));
        settings.put("settings_key_video_tablet_fix", new Setting("settings_key_video_tablet_fix", 2, false));
        settings.put("settings_key_video_preview_horizontal_flip_fix", new Setting("settings_key_video_preview_horizontal_flip_fix", 2, false));
        settings.put("settings_key_audio_bitrate_enabled", new Setting("settings_key_audio_bitrate_enabled", 2, false));
        settings.put("settings_key_audio_bitrate", new Setting("settings_key_audio_bitrate", 1, "32"));
        settings.put("settings_key_video_bitrate_enabled", new Setting("settings_key_video_bitrate_enabled", 2, false));
        settings.put("settings_key_video_bitrate", new Setting("settings_key_video_bitrate", 1, "512"));
        settings.put("settings_key_video_resolution", new Setting("settings_key_video_resolution", 1, "0"));
        settings.put("settings_key_video_frame_rate", new Setting("settings_key_video_frame_rate", 1, "0"));
        settings.put("settings_low_data_usage_enabled", new Setting("settings_low_data_usage_enabled", 2, false));

        // The ringtone default comes from the device at construction time; if no default ringtone
        // is set, the URI is null and so is the setting's default.
        Uri tmp = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        String defaultRingtone = (tmp == null) ? null : tmp.toString();

        // A null default stays null after loadFrom when nothing is stored, and on save, putString
        // with null removes the key rather than storing text.
        settings.put("settings_key_ringtone", new Setting("settings_key_ringtone", 1, defaultRingtone));

        // Same for the SMS tone, using the system notification sound as its default.
        tmp = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        defaultRingtone = (tmp != null) ? tmp.toString() : null;
        settings.put("settings_sms_key_ringtone", new Setting("settings_sms_key_ringtone", 1, defaultRingtone));

        settings.put("settings_key_keytones", new Setting("settings_key_keytones", 2, true));
        settings.put("settings_key_vibration", new Setting("settings_key_vibration", 2, true));
        settings.put("settings_key_bluetooth", new Setting("settings_key_bluetooth", 2, false));
        settings.put("settings_key_ec", new Setting("settings_key_ec", 2, true));
        settings.put("settings_key_voice", new Setting("settings_key_voice", 1, ""));
        settings.put("settings_voicemail_enabled", new Setting("settings_voicemail_enabled", 2, true));
        settings.put("settings_key_transport", new Setting("settings_key_transport", 1, TRANSPORT_TLS));
        settings.put("settings_key_call_security_mode", new Setting("settings_key_call_security_mode", 1, "0"));
        settings.put("settings_key_message_type", new Setting("settings_key_message_type", 1, "0"));
        settings.put("settings_key_native_call_mode", new Setting("settings_key_native_call_mode", 1, "0"));

        settings.put("settings_key_service_auto_start", new Setting("settings_key_service_auto_start", 2, true));

        settings.put("settings_key_G729", new Setting("settings_key_G729", 2, true));

        settings.put("settings_key_G722_16000", new Setting("settings_key_G722_16000", 2, true));
        settings.put("settings_key_PCMU_8000", new Setting("settings_key_PCMU_8000", 2, true));
        settings.put("settings_key_PCMA_8000", new Setting("settings_key_PCMA_8000", 2, true));

        settings.put("settings_key_SILK_8000", new Setting("settings_key_SILK_8000", 2, true));
        settings.put("settings_key_SILK_12000", new Setting("settings_key_SILK_12000", 2, false));
        settings.put("settings_key_SILK_16000", new Setting("settings_key_SILK_16000", 2, false));
        settings.put("settings_key_SILK_24000", new Setting("settings_key_SILK_24000", 2, false));
        settings.put("settings_key_GSM_8000", new Setting("settings_key_GSM_8000", 2, true));
        settings.put("settings_key_AMR_8000_1", new Setting("settings_key_AMR_8000_1", 2, true));
        settings.put("settings_key_AMR_WB_16000_1", new Setting("settings_key_AMR_WB_16000_1", 2, false));
        settings.put("settings_key_speex_16000", new Setting("settings_key_speex_16000", 2, false));
        settings.put("settings_key_speex_8000", new Setting("settings_key_speex_8000", 2, true));
        settings.put("settings_key_iLBC_8000", new Setting("settings_key_iLBC_8000", 2, false));

        settings.put("settings_key_H264_116", new Setting("settings_key_H264_116", 2, true));
        settings.put("settings_key_H264_117", new Setting("settings_key_H264_117", 2, false));
        settings.put("settings_key_H263_1998_115", new Setting("settings_key_H263_1998_115", 2, false));
        settings.put("settings_key_H263_34", new Setting("settings_key_H263_34", 2, false));

        settings.put("settings_key_activation_code", new Setting("settings_key_activation_code", 1, ""));
        settings.put("settings_key_sms_activation_code", new Setting("settings_key_sms_activation_code", 1, ""));
        settings.put("settings_key_sms_activation_code_is_read", new Setting("settings_key_sms_activation_code_is_read", 2, true));
        settings.put("settings_key_operator_code", new Setting("settings_key_operator_code", 1, ""));
        settings.put("settings_key_activation_timestamp", new Setting("settings_key_activation_timestamp", 1, "0"));
        settings.put("settings_key_activation_prefix_url", new Setting("settings_key_activation_prefix_url", 1, ""));
        settings.put("settings_key_activation_prefix_url_backup", new Setting("settings_key_activation_prefix_url_backup", 1, ""));
        settings.put("settings_key_dtmf_mode", new Setting("settings_key_dtmf_mode", 1, "0"));
        settings.put("settings_key_native_calllog", new Setting("settings_key_native_calllog", 2, false));
        settings.put("settings_key_was_registered", new Setting("settings_key_was_registered", 2, false, false));
        settings.put("settings_key_first_payment", new Setting("settings_key_first_payment", 2, true));
        settings.put("settings_key_last_activated_username", new Setting("settings_key_last_activated_username", 1, "settings_key_last_activated_username"));
        settings.put("settings_key_advertisement_url", new Setting("settings_key_advertisement_url", 1, ""));
        settings.put("settings_key_balance_url", new Setting("settings_key_balance_url", 1, BALANCE_URL));
        settings.put("settings_key_log_sender_email", new Setting("settings_key_log_sender_email", 1, "", false));
        settings.put("first_avatar_check", new Setting("first_avatar_check", 2, TRUE_FLAG));
        settings.put("own_msisdn_prefix", new Setting("own_msisdn_prefix", 1, ""));

        settings.put("settings_key_callthru_enabled", new Setting("settings_key_callthru_enabled", 2, false));
        settings.put("settings_key_callthru_number", new Setting("settings_key_callthru_number", 1, ""));
        settings.put("settings_key_last_number_from_dialpad", new Setting("settings_key_last_number_from_dialpad", 1, ""));

        settings.put("settings_key_auto_answer_audio", new Setting("settings_key_auto_answer_audio", 2, false));
        settings.put("settings_key_auto_answer_video", new Setting("settings_key_auto_answer_video", 2, false));


        settings.put("settings_key_status_bar_custom_text", new Setting("settings_key_status_bar_custom_text", 1, ""));
        settings.put("settings_voicemail_attachment_email", new Setting("settings_voicemail_attachment_email", 1, ""));

        settings.put("settings_key_facebook_token", new Setting("settings_key_facebook_token", 1, "", false));
        settings.put("settings_key_facebook_expires", new Setting("settings_key_facebook_expires", 3, 0, false));
        settings.put("settings_key_was_sms_send", new Setting("settings_key_was_sms_send", 2, false, false));

        settings.put("settings_key_push_notifications", new Setting("settings_key_push_notifications", 2, true));
        settings.put("settings_key_pop_up_notifications", new Setting("settings_key_pop_up_notifications", 2, false));

        settings.put("settings_key_push_reg_id", new Setting("settings_key_push_reg_id", 1, ""));

        settings.put("last_contacts_verify", new Setting("last_contacts_verify", 1, ""));

        settings.put("settings_key_activation_code_md5", new Setting("settings_key_activation_code_md5", 1, ""));
        // A type-3 setting with -1 as its default; loadFrom passes that -1 to getInt as the
        // fallback for a missing key.
        settings.put("settings_key_activation_code_mode", new Setting("settings_key_activation_code_mode", 3, -1));
        settings.put("settings_key_registration_username", new Setting("settings_key_registration_username", 1, ""));
        settings.put("settings_use_vippie_ringtone", new Setting("settings_use_vippie_ringtone", 2, true));
        settings.put("settings_use_vippie_sms_ring", new Setting("settings_use_vippie_sms_ring", 2, true));
        settings.put("settings_voicemail_attachment_email_checked", new Setting("settings_voicemail_attachment_email_checked", 2, false));
        settings.put("was_intro", new Setting("was_intro", 2, false));
        settings.put("launch_counter", new Setting("launch_counter", 3, 0, false));

        settings.put("key_first_launch_date", new Setting("key_first_launch_date", 1, "0", false));

        // Stores the ordinal of AppInfo.photoType as an int, so reordering that enum's constants
        // changes what a saved value means.
        settings.put("type_photo", new Setting("type_photo", 3, AppInfo.photoType.ordinal()));
        settings.put("feedback_request_shown", new Setting("feedback_request_shown", 2, false, false));

        settings.put("settings_key_version_code", new Setting("settings_key_version_code", 3, 1, false));
        settings.put("activated", new Setting("activated", 2, false, false));
        settings.put("settings_key_turn_from_api_disabled", new Setting("settings_key_turn_from_api_disabled", 2, false));
        settings.put("settings_key_forced_turn", new Setting("settings_key_forced_turn", 2, false));

        settings.put("currency_symbol", new Setting("currency_symbol", 1, ""));
        settings.put("currency_code", new Setting("currency_code", 1, ""));
        settings.put("settings_key_show_registration_icon", new Setting("settings_key_show_registration_icon", 2, false));
        settings.put("currency_on_left", new Setting("currency_on_left", 2, true));
        settings.put("currency_fraction_digits", new Setting("currency_fraction_digits", 3, 2));
        settings.put("has_referred", new Setting("has_referred", 2, false));

        settings.put("custom_notifications_conversation_tones",new Setting("custom_notifications_conversation_tones", 2, true));


        settings.put("settings_key_callback",new Setting("settings_key_callback", 2, true));

        settings.put("settings_key_call_privacy_last_seen", new Setting("settings_key_call_privacy_last_seen", 1, "TYPE_EVERYONE"));
        settings.put("settings_key_call_privacy_profile_photo", new Setting("settings_key_call_privacy_profile_photo", 1, "TYPE_EVERYONE"));
        settings.put("settings_key_call_privacy_status", new Setting("settings_key_call_privacy_status", 1, "TYPE_EVERYONE"));

        settings.put("settings_read_receipts_enabled", new Setting("settings_read_receipts_enabled", 2, true));

        settings.put("settings_key_save_media", new Setting("settings_key_save_media", 2, true));
        // Media download types are saved as type-1 strings holding an enum ordinal, e.g. an
        // ordinal of 0 is stored as "0", so callers must parse them back to ints.
        settings.put("settings_key_data_images", new Setting("settings_key_data_images", 1, Integer.toString(imagesDownloadType.ordinal())));
        settings.put("settings_key_data_audio", new Setting("settings_key_data_audio", 1, Integer.toString(audioDownloadType.ordinal())));
        settings.put("settings_key_data_videos", new Setting("settings_key_data_videos", 1, Integer.toString(videosDownloadType.ordinal())));
        settings.put("settings_key_data_documents", new Setting("settings_key_data_documents", 1, Integer.toString(documentsDownloadType.ordinal())));
        settings.put("settings_key_contacts_sync_enable", new Setting("settings_key_contacts_sync_enable", 2, false));

        settings.put("reseller_dialer_name",new Setting("reseller_dialer_name", 1, "exampledialer"));

        // Loads last, so stored values override the defaults set above; a key with no stored value
        // keeps its default.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        loadFrom(defaultPrefs);

    }

    /**
     * Writes all persistent settings, not just the changed ones, to the app's default
     * SharedPreferences.
     */
    public void saveToDefaultPrefs() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        saveTo(defaultPrefs);
    }

    /**
     * Same as saveToDefaultPrefs; load and applyDefaults below likewise forward to loadFrom and
     * resetToDefaults.
     */
    public void save() {
        saveToDefaultPrefs();
    }

    public void load(final SharedPreferences prefs) {
        loadFrom(prefs);
    }

    public void applyDefaults() {
        resetToDefaults();
    }

    /**
     * Forgets every value in memory, leaving null until defaults are applied or values loaded;
     * the preferences are not touched.
     */
    public void clear() {
        for (final Setting setting : settings.values()) {
            setting.value = null;
        }
    }

    /**
     * Replaces each persistent setting's value with the stored one, falling back to its default.
     * The typed getter must match how the key was written, because SharedPreferences throws
     * ClassCastException when a key holds another type. Changing a key's type code therefore
     * breaks loading of values saved under the old code.
     */
    public void loadFrom(final SharedPreferences defaultPrefs) {
        for (final Setting setting : settings.values()) {
            if (!setting.persistent){
                continue;}
            switch (setting.type) {
                case 1:
                    // A type-1 default may be null (the ringtones), and getString then returns
                    // null for a missing key.
                    setting.value = defaultPrefs.getString(setting.key, setting.defaultValue);
                    break;
                case 2:
                    // The string default is parsed back to a boolean for the fallback, and the
                    // result is stored again as "true" or "false".
                    setting.setBoolean(defaultPrefs.getBoolean(setting.key, Boolean.parseBoolean(setting.defaultValue)));
                    break;
                case 3:
                    // The default must parse as an int; e.g. "0" falls back to 0, and getInt's
                    // result is stored as its decimal text.
                    setting.setInt(defaultPrefs.getInt(setting.key, Integer.parseInt(setting.defaultValue)));
                default:
                    break;

            }
        }
    }

    /**
     * Unlike loadFrom and saveTo, this includes non-persistent settings. It leaves the preferences
     * untouched, so a later saveTo is needed to store the defaults.
     */
    public void resetToDefaults() {
        for (final Setting setting : settings.values()) {
            setting.value = setting.defaultValue;
        }
    }

    /**
     * Batches every persistent setting into one editor and applies it once at the end, so the
     * values reach the preferences together rather than one key per write.
     */
    public void saveTo(final SharedPreferences defaultPrefs) {
        SharedPreferences.Editor e = defaultPrefs.edit();

        for (final Setting setting : settings.values()) {
            if (!setting.persistent){
                continue;}
            switch (setting.type) {
                case 1:
                    // A null value, as after clear(), removes the key from the preferences instead
                    // of storing text.
                    e.putString(setting.key, setting.value);
                    break;
                case 2:
                    // Any value other than "true" in some letter case is saved as false.
                    e.putBoolean(setting.key, setting.getBoolean());
                    break;
                case 3:
                    // Throws NumberFormatException if a type-3 value is null or not numeric, as
                    // after clear(). The exception leaves the loop before apply, so nothing from
                    // this call is saved.
                    e.putInt(setting.key, setting.getInt());
                    break;
                default:
                    break;
            }
        }
        // apply updates the in-memory preferences at once and writes to storage in the background,
        // without reporting failure.
        e.apply();
    }

    /**
     * Changes only the in-memory value and accepts null. It returns false and changes nothing when
     * the key is unknown or is not a type-1 setting.
     */
    public boolean setString(final String key, final String value) {
        final Setting setting = settings.get(key);

        if (setting != null && setting.type == 1) {
            setting.value = value;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false for an unknown key or a non-boolean setting; e.g.
     * setBoolean("settings_key_sip_port", true) fails because that key is type 1. A change stays
     * in memory only until a save.
     */
    public boolean setBoolean(final String key, boolean enabled) {
        final Setting setting = settings.get(key);

        if (setting != null && setting.type == 2) {
            setting.setBoolean(enabled);
            return true;
        } else {
            return false;
        }
    }
}
