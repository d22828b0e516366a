package app.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.MyProfileEntry;
import unique.packagename.features.profile.UserProfileOld;

import static unique.packagename.features.profile.MyProfileEntry.*;

/**
 * A profile kept in the shared preferences "profile_&lt;login&gt;", one value per
 * {@link MyProfileEntry} key. Values are written through the {@link ProfileEditor} it hands out.
 */
public class ProfileData implements ContactInfo {

	public static final String UNSET_BIRTHDAY = "1900-01-01";

	public final String username;
	public ProfileEditor editor;

	public ProfileData(String username) {
		this.username = username;
	}

	public final SharedPreferences prefs() {
		return VippieApplication.instance.getSharedPreferences("profile_" + username, Context.MODE_PRIVATE);
	}

	public final String getString(MyProfileEntry entry) {
		return prefs().getString(entry.name(), entry.mDefaultValue);
	}

	@Override
	public synchronized ProfileWriter getEditor() {
		if (editor == null) {
			editor = new ProfileEditor(prefs().edit());
		}
		return editor;
	}

	@Override
	public boolean hasEditor() {
		return prefs().getBoolean(PERFORM_UPLOAD.name(), false);
	}

	@Override
	public boolean isFetched() {
		return prefs().getBoolean(ANY_FETCH_FROM_SERVER_DONE.name(), false);
	}

	@Override
	public synchronized void clear() {
		prefs().edit().clear().commit();
		editor = null;
	}

	@Override
	public String getFirstName() {
		return getString(FIRST_NAME);
	}

	@Override
	public String getLastName() {
		return getString(LAST_NAME);
	}

	@Override
	public boolean hasEmail() {
		return !TextUtils.isEmpty(getEmail());
	}

	@Override
	public String getEmail() {
		return getString(EMAIL);
	}

	@Override
	public String getCountryIso() {
		return getString(COUNTRY_ISO);
	}

	@Override
	public String getCity() {
		return getString(CITY);
	}

	@Override
	public String getSex() {
		return getString(SEX);
	}

	@Override
	public int getTimeZone() {
		return prefs().getInt(TIME_ZONE.name(), 0);
	}

	@Override
	public Date getBirthday() {
		String millis = getString(BIRTHDAY);
		if (!TextUtils.isEmpty(millis)) {
			try {
				return new Date(Long.parseLong(millis));
			} catch (NumberFormatException e) {
				// an unreadable value counts as no birthday
			}
		}
		try {
			return UserProfileOld.parseDate(UNSET_BIRTHDAY);
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getBirthdayText(Context context) {
		Date birthday = getBirthday();
		if (UserProfileOld.isValidBirthday(birthday)) {
			return UNSET_BIRTHDAY;
		}
		return android.text.format.DateFormat.getDateFormat(context).format(birthday);
	}

	@Override
	public boolean isSharePhone() {
		return prefs().getBoolean(SHARE_PHONE.name(), false);
	}

	@Override
	public String getPhone() {
		return getString(PHONE);
	}

	@Override
	public String getPresenceText() {
		return getString(PRESENCE_TEXT);
	}

	@Override
	public int getPresenceStatus() {
		return prefs().getInt(PRESENCE_STATUS.name(), Integer.parseInt(PRESENCE_STATUS.mDefaultValue));
	}
}
