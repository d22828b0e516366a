/*
 * Uploads the current cached profile. It keeps the parent's Authorization header and POST method
 * but builds its own form and posts to a different endpoint. Login and password come from the
 * settings store. Empty text fields are sent as the literal "NULL". Only the exact reply "200"
 * counts as success, and any other reply text becomes the failure message.
 */
package app.profile;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import app.callutil.SynchronizedDateFormatter;
import app.settings.callbacks.AppSettings;
import util.StringUtils;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.UserProfileOld;
import unique.packagename.http.HttpActionResponse;

public class ProfileUploadAction extends ProfileDownloadAction {
    /**
     * Format for the "bd" field: a four-digit year, then month and day, joined by hyphens.
     */
    public final static SynchronizedDateFormatter birthdayFormat = new SynchronizedDateFormatter("yyyy-MM-dd");

    public final Context context;

    public ProfileUploadAction(Context ctx) {
        // The inherited credential fields stay null; getRequestBody below reads the login and
        // password from settings itself.
        super(null, null);
        this.context = ctx;
    }

    @Override
    public StringEntity getRequestBody() {
        final List<NameValuePair> p = new ArrayList<>(11);
        AppSettings settings = (AppSettings) VippieApplication.getSettingsStore();
        p.add(new BasicNameValuePair("l", settings.getLogin()));
        p.add(new BasicNameValuePair("p", settings.getPassword()));
        ContactInfo profile = ProfileRepository.getCurrentProfile();
        p.add(new BasicNameValuePair("fn", valueOrNull(profile.getFirstName())));
        p.add(new BasicNameValuePair("ln", valueOrNull(profile.getLastName())));
        // When the profile has no email, "em" is left out of the form rather than sent as "NULL".
        if(profile.hasEmail())
            p.add(new BasicNameValuePair("em", valueOrNull(profile.getEmail())));
        // Country ISO is the one text field not passed through valueOrNull, so an empty value is
        // sent as it is.
        p.add(new BasicNameValuePair("co", profile.getCountryIso()));
        p.add(new BasicNameValuePair("ci", valueOrNull(profile.getCity())));
        p.add(new BasicNameValuePair("sx", valueOrNull(profile.getSex())));
        p.add(new BasicNameValuePair("tz", valueOrNull(String.valueOf(profile.getTimeZone()))));
        String birthdayAsString = profile.getBirthdayText(context);
        // When the birthday text equals "1900-01-01", the code sends "NULL". Otherwise it formats
        // the birthday Date itself rather than reusing that text.
        if (!birthdayAsString.equals("1900-01-01")) {
            birthdayAsString = birthdayFormat.format(profile.getBirthday());
            p.add(new BasicNameValuePair("bd", birthdayAsString));
        } else {
            p.add(new BasicNameValuePair("bd", "NULL"));
        }
        // "sp" is 1 when the phone is shared, otherwise UserProfileOld.defaultFalse.
        p.add(new BasicNameValuePair("sp", profile.isSharePhone() ? String.valueOf(1) : String.valueOf(UserProfileOld.defaultFalse)));

        try {
            return new UrlEncodedFormEntity(p, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("MyProfileUploadHttpAc", "Cannot create Entity", e);
            return null;
        }
    }

    /**
     * Maps null or empty text to the literal "NULL", e.g. "" becomes "NULL" while "x" stays "x".
     */
    public final String valueOrNull(String field) {
        return StringUtils.isEmpty(field) ? "NULL" : field;
    }

    @Override
    public HttpActionResponse getActionResponse(String downloadedData, Map<String, String> headers) {
        // Only an exact "200" is success. A FAIL result carries the whole reply text as its
        // message.
        if ("200".equals(downloadedData)) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, null);
        } else {
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, downloadedData);
        }
    }

    @Override
    public String getUrl() {
        return VippieApplication.getDataManager().buildUrl("/pd.ashx");
    }
}
