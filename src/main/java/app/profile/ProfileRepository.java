/*
 * Holds one ContactInfo per login in a static map, creating a ProfileData the first time a login
 * is looked up. For the current login it decides between uploading local changes and fetching from
 * the server. ProfileFetchAction parses the JSON reply from ProfileDownloadAction and writes each
 * field through the profile's ProfileEditor. It commits once, then calls back. Callers get the
 * cached object at once, and it is filled in after the request completes.
 */
package app.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.callmama.rcs.R;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.http.HttpActionTask;
import app.settings.callbacks.AppSettings;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.UserProfileOld;
import unique.packagename.http.HttpActionResponse;

import static unique.packagename.features.profile.MyProfileEntry.*;

/**
 * Caches profiles by login and manages the download and upload
 * of the user's profile.
 */
public class ProfileRepository {

    /**
     * Keyed by login; clearAll empties the entries in place rather than removing them from the
     * map.
     */
    public static Map<String, ContactInfo> profiles = new HashMap<>();

    public interface ProfileCallback {

        void onSuccess(ContactInfo profile);

        void onFailure();
    }

    public static void clearAll() {
        for(ContactInfo info : profiles.values()) {
            info.clear();
        }
    }

    /**
     * The returned and updated profile is always the current login's profile; username and
     * password only go into the download request.
     */
    public static ContactInfo loadProfile(final Context ctx, String username, String password, ProfileCallback callback, boolean forceFetch) {
        ContactInfo info = getCurrentProfile();
        // When the profile reports an editor, its changes are uploaded and no fetch happens.
        // Otherwise a download runs only when forced or when the profile was never fetched.
        if(info.hasEditor()) {
            ((ProfileEditor)info.getEditor()).uploadProfile(ctx, callback);
        } else if(forceFetch || !info.isFetched()) {
            new ProfileFetchAction(ctx, callback).execute(new ProfileDownloadAction(username, password));
        }
        return info;
    }

    public static ContactInfo loadDefaultProfile(final Context ctx, ProfileCallback callback, boolean forceFetch) {
        // Null credentials make ProfileDownloadAction use the stored login and password.
        return loadProfile(ctx, null, null, callback, forceFetch);
    }

    public static ContactInfo getCurrentProfile()
    {
        return getProfile(((AppSettings) VippieApplication.getSettingsStore()).getLogin());
    }

    public static ContactInfo getProfile(String username)
    {
        if(profiles.containsKey(username))
            return profiles.get(username);

        // A miss creates and caches an empty ProfileData, so later lookups of the same login
        // return that same object.
        ProfileData userInfo = new ProfileData(username);
        profiles.put(username, userInfo);
        return userInfo;
    }

    /**
     * Code 2 maps to online, 5 to busy and 4 to away; any other code, such as 0 or 3, maps to
     * offline.
     */
    public static int presenceIcon(int presenceCode) {
        switch (presenceCode) {
            case 2:
                return R.drawable.presence_online;
            case 5:
                return R.drawable.presence_busy;
            case 4:
                return R.drawable.presence_away;
            default:
                return R.drawable.presence_offline;
        }
    }

    public static class ProfileFetchAction extends HttpActionTask
    {
        public final ProfileCallback callback;
        /**
         * Stays null with the two-argument constructor, so the reply is written into whichever
         * profile is current when it arrives.
         */
        public String username = null;

        public ProfileFetchAction(Context context, String username, ProfileCallback callback) {
            super(context);
            this.username = username;
            this.callback = callback;
        }

        public ProfileFetchAction(Context context, ProfileCallback callback) {
            super(context);
            this.callback = callback;
        }

        @Override
        public void onResponse(HttpActionResponse response) {
            if (response.getStatus() == HttpActionResponse.Status.OK) {
                try {
                    // values[0] is the raw reply passed through by ProfileDownloadAction. A reply
                    // that is not JSON throws JSONException and ends in onFailure.
                    JSONObject jo = new JSONObject(response.getValues()[0]);
                    // optString and optInt return "" or 0 for absent keys, so a missing field
                    // overwrites the stored value with an empty string or zero. The birthday is
                    // the exception.
                    String firstName = jo.optString("fn"),
                            lastName = jo.optString("ln"),
                            email = jo.optString("em"),
                            countryCode = jo.optString("co"),
                            countryPrefix = jo.optString("cc"),
                            city = jo.optString("ci"),
                            sex = jo.optString("sx");
                    int timezone = jo.optInt("tz");
                    Date birthday = null;
                    boolean share;
                    String
                            phoneNumber = jo.optString("pn"),
                            userName = jo.optString("un");

                    try {
                        // An absent "bd" leaves the birthday unset.
                        // An unparseable date only skips the birthday.
                        birthday = jo.has("bd") ? UserProfileOld.parseDate(jo.getString("bd")) : null;
                    } catch (ParseException e) {
                        Log.w("MyProfileProvider", "Cannot parse birthday");
                    }

                    // An "sp" of exactly 1 means the phone is shared; any other value, or none,
                    // means false.
                    if(1 == jo.optInt("sp"))
                        share = true;
                    else
                        share = false;

                    ContactInfo ci =
                    TextUtils.isEmpty(this.username)
                            ? ProfileRepository.getCurrentProfile()
                            : ProfileRepository.getProfile(this.username);
                    // The cast needs getEditor to return a ProfileEditor. Most fields go straight
                    // into its preferences editor, and a few go through its setters.
                    final ProfileEditor writer = (ProfileEditor)ci.getEditor();
                    writer.editor.putBoolean(ANY_FETCH_FROM_SERVER_DONE.name(), true);
                    writer.editor.putString(FIRST_NAME.name(), firstName);
                    writer.setLastName(lastName);
                    writer.setEmail(email);
                    writer.editor.putString(PHONE.name(), phoneNumber);
                    writer.editor.putString(COUNTRY_ISO.name(), countryCode);
                    writer.editor.putString(PREFIX.name(), countryPrefix);
                    writer.editor.putString(CITY.name(), city);
                    writer.editor.putInt(TIME_ZONE.name(), timezone);
                    if(birthday != null) {
                        writer.editor.putString(BIRTHDAY.name(), Long.toString(birthday.getTime()));
                    }
                    writer.editor.putString(USERNAME.name(), userName);
                    writer.editor.putBoolean(SHARE_PHONE.name(), share);
                    writer.setSex(sex);
                    // Fields are persisted with commit rather than commitAndBroadcast; none of the
                    // setters called here queue a broadcast.
                    writer.editor.commit();
                    if(callback != null) {
                        callback.onSuccess(ci);
                    }
                } catch (JSONException ex) {
                    Log.w("MyProfileProvider", ex);
                    if(callback != null) {
                        callback.onFailure();
                    }
                }
            }
            else
            {
                if(callback != null) {
                    callback.onFailure();
                }
            }
        }
    }
}
