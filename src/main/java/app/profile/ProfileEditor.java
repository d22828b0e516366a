/*
 * Gathers profile changes in a SharedPreferences editor; nothing is written until a commit. Some
 * setters also queue broadcast intents named after the changed entry, and commitAndBroadcast sends
 * these only after a successful commit. Setters return the writer, so calls can be chained.
 * uploadProfile records a pending upload, posts the current profile through ProfileUploadAction,
 * and clears the flag on success or on a 409 code. saveAvatar writes or deletes the avatar JPEG,
 * whose file name is built from the login.
 */
package app.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import app.callutil.AppInfo;
import app.core.http.HttpActionTask;
import app.settings.callbacks.AppSettings;
import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.util.StorageUtils;

import static unique.packagename.features.profile.MyProfileEntry.*;

public class ProfileEditor implements ProfileWriter {

    public SharedPreferences.Editor editor;
    /**
     * Broadcasts queued by setters. They stay queued when a commit fails, so a later successful
     * commitAndBroadcast still sends them.
     */
    public List<Intent> pendingIntents;

    public ProfileEditor(SharedPreferences.Editor sharedPreferences) {
        pendingIntents = new ArrayList<>();
        this.editor = sharedPreferences;
    }

    public void commitAndBroadcast(Context ctx) {
        // commit() writes synchronously and returns false on failure; the intents are then kept
        // rather than sent or cleared.
        if(editor.commit()) {
            for(Intent i: pendingIntents)
                ctx.sendBroadcast(i);
            pendingIntents.clear();
        }
    }

    public void uploadProfile(Context context, ProfileRepository.ProfileCallback callback) {
        // The pending-upload flag is committed before the request starts, so it stays stored as
        // true unless a response below clears it.
        editor.putBoolean(PERFORM_UPLOAD.name(), true);
        editor.commit();
        new HttpActionTask(context) {
            @Override
            public void onResponse(HttpActionResponse response) {
                // Success clears both the pending-upload and email-upload-disable flags, then
                // reports the profile looked up again from the repository cache.
                if(HttpActionResponse.Status.OK.equals( response.getStatus() )) {
                    editor.putBoolean(DISABLE_EMAIL_UPLOAD.name(), false);
                    editor.putBoolean(PERFORM_UPLOAD.name(), false);
                    editor.commit();
                    if(callback != null) {
                        callback.onSuccess(ProfileRepository.getCurrentProfile());
                    }
                } else {
                    if(response.getCode() != null)
                    {
                        // A 409 code also clears both flags but still reports onFailure. Any other
                        // code, or no code, leaves PERFORM_UPLOAD true.
                        if(response.getCode().toString().equals("409"))
                        {
                            editor.putBoolean(DISABLE_EMAIL_UPLOAD.name(), false);
                            editor.putBoolean(PERFORM_UPLOAD.name(), false);
                            editor.commit();
                            if(callback != null) {
                                callback.onFailure();
                            }
                        }
                        else
                        {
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
        }.execute(new ProfileUploadAction(context));
    }

    /**
     * A null bitmap deletes the stored avatar file; otherwise the bitmap overwrites it as a JPEG
     * at quality 95. AvatarManager.deleteAvatar then runs in both branches, except when writing
     * the file throws.
     */
    public ProfileWriter saveAvatar(Context context, Bitmap bitmap) {
        AvatarManager am = AvatarManager.getInstance();
        if(bitmap == null) {
            AppSettings settings = (AppSettings) VippieApplication.getSettingsStore();
            // The file name is the login followed by "av.jpg"; for example, login "u1" gives
            // "avatars/u1av.jpg" under the storage path.
            File avatarFile = new File(StorageUtils.getStoragePath("avatars/") + settings.getLogin() + "av.jpg");
            if(avatarFile.exists()) {
                avatarFile.delete();
            }
            am.deleteAvatar();
        } else {
            try {
                AppSettings settings = (AppSettings) VippieApplication.getSettingsStore();
                String path = StorageUtils.getStoragePath("avatars/") + settings.getLogin() + "av.jpg";
                FileOutputStream out = new FileOutputStream(path);
                // finally closes the stream even when compress throws. Any exception, including
                // one from opening the file, is logged and swallowed, and the writer is still
                // returned.
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                } finally {
                    out.close();
                }
                am.deleteAvatar();
            } catch (Exception e) {
                AppLog.logger.error("storeAvatarImageBitmap", e);
            }
        }
        return this;
    }

    public ProfileWriter setAvatarTimestamp(String timestamp) {
        try {
            // The ISO UTC timestamp is stored as epoch milliseconds in text form. The change
            // broadcast is queued only when parsing succeeds; a timestamp that does not parse
            // leaves both the stored value and the queue unchanged.
            editor.putString(AVATAR_TIMESTAMP.name(), Long.toString(AppInfo.isoUtcFormat.parse(timestamp).getTime()));
            pendingIntents.add(new Intent(AVATAR_TIMESTAMP.name()));
        } catch (ParseException e) {
            AppLog.logger.info("Cannot parse date format" + e);
        }
        return this;
    }

    public ProfileWriter setEmail(String email) {
        editor.putString(EMAIL.name(), email);
        return this;
    }

    public ProfileWriter setLastName(String lastName) {
        editor.putString(LAST_NAME.name(), lastName);
        return this;
    }

    public ProfileWriter setLogin(String login) {
        editor.putString(LOGIN.name(), login);
        return this;
    }

    public ProfileWriter setPresenceText(String presenceText) {
        editor.putString(PRESENCE_TEXT.name(), presenceText);
        // Presence text queues its own broadcast; the plain setters below and above, apart from
        // the avatar timestamp, queue none.
        pendingIntents.add(new Intent(PRESENCE_TEXT.name()));
        return this;
    }

    public ProfileWriter setSex(String sex) {
        editor.putString(SEX.name(), sex);
        return this;
    }
}
