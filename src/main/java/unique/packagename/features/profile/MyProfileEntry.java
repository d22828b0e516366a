/*
 * Keys for stored profile values, whose name() is the key DetailsActivity writes under. Each entry
 * holds its default as text: empty unless one is given, a long as decimal digits, and a boolean as
 * "true" or "false".
 */
package unique.packagename.features.profile;

import app.settings.callbacks.SettingsTag;

public enum MyProfileEntry implements SettingsTag {
    LOGIN, FIRST_NAME, LAST_NAME, EMAIL, PHONE, COUNTRY_ISO, PREFIX, CITY, TIME_ZONE(0L),

    AVATAR_TIMESTAMP(0L), PROFILE_VIDEO_TIMESTAMP(0L), VIDEO_FILE_ID, PRESENCE_STATUS(2L),

    PRESENCE_TEXT, BIRTHDAY, USERNAME, SHARE_PHONE, SEX,

    ANY_FETCH_FROM_SERVER_DONE(false),

    PERFORM_UPLOAD(false),

    DISABLE_EMAIL_UPLOAD(false);

    public String mDefaultValue = "";

    private MyProfileEntry() {
    }

    private MyProfileEntry(long defaultValue) {
        mDefaultValue = Long.toString(defaultValue);
    }

    private MyProfileEntry(boolean defaultValue) {
        mDefaultValue = Boolean.toString(defaultValue);
    }

}
