/*
 * Uploads a push token, with the account's user name and password, to the data manager's /pn.ashx
 * URL and acts on the result. Only an HTTP code of "200" counts as success, and the token is then
 * saved under settings_key_push_reg_id. With persistUpload set, the outcome goes to the
 * UploadTokenPreference IsUploaded flag, and a failure schedules a retry through
 * RetryMessageHandler after 60 seconds. Otherwise a non-null callback, which must be a
 * SettingsActivity, is told the result on its UI thread.
 */
package app.push;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import app.settings.callbacks.AppSettings;
import app.settings.callbacks.DeactivateSuccessRunnable;
import app.settings.callbacks.LogoutAbortToast;
import app.settings.callbacks.SettingsMarker;
import app.settings.callbacks.SettingsStore;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.core.net.HttpClient;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsActivity;

public final class PushTokenRegistrar implements Runnable {

    public final String token;
    public final RegistrationCallback callback;
    /**
     * When true, the preference-and-retry path is taken and the callback is never used, whatever
     * the outcome.
     */
    public final boolean persistUpload;
    public final String sourceTag;

    public PushTokenRegistrar(String token, RegistrationCallback callback, boolean persistUpload, String sourceTag) {
        this.token = token;
        this.callback = callback;
        this.persistUpload = persistUpload;
        this.sourceTag = sourceTag;
    }

    public void run() {
        boolean uploaded;
        SettingsMarker account = VippieApplication.getAccount();
        ArrayList<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("l", ((AppSettings) account).getUserName()));
        params.add(new BasicNameValuePair("p", ((AppSettings) account).getPassword()));
        params.add(new BasicNameValuePair("dt", token));
        params.add(new BasicNameValuePair("t", "p"));
        params.add(new BasicNameValuePair("pp", "fcm"));
        String tag = "CloudMessaging";
        try {
            // Any exception from the post or from saving the settings is logged and treated as a
            // failed upload.
            String code = new HttpClient().post(params, null, VippieApplication.getDataManager().buildUrl("/pn.ashx"), null).code;
            if (code.equals("200")) {
                SettingsStore settingsStore = AppSettings.getInstance().settingsStore;
                settingsStore.settings.get("settings_key_push_reg_id").value = token;
                settingsStore.saveToDefaultPrefs();
                uploaded = true;
            } else {
                uploaded = false;
            }
            Log.i(tag, "Response: " + code);
        } catch (Exception e) {
            Log.e(tag, "Error registering for push ", e);
            uploaded = false;
        }
        if (uploaded) {
            if (this.persistUpload) {
                VippieApplication.instance.getSharedPreferences("UploadTokenPreference", 0).edit().putBoolean("IsUploaded", true).apply();
            } else if (this.callback != null) {
                // The callback is cast to SettingsActivity, so any other RegistrationCallback
                // implementation fails here. pushRegistered is set before the success runnable is
                // posted to the activity's handler.
                SettingsActivity activity = (SettingsActivity) this.callback;
                VippieApplication.pushRegistered = true;
                activity.handler.post(new DeactivateSuccessRunnable(activity));
            }
        } else if (this.persistUpload) {
            VippieApplication.instance.getSharedPreferences("UploadTokenPreference", 0).edit().putBoolean("IsUploaded", false).apply();
            // The handler is bound to the main looper, so 60000 ms later handleMessage runs there
            // with the token as message.obj.
            Handler retryMessageHandler = new RetryMessageHandler(Looper.getMainLooper());
            Message message = new Message();
            message.obj = token;
            retryMessageHandler.sendMessageDelayed(message, 60000);
        } else if (this.callback != null) {
            ((SettingsActivity) this.callback).runOnUiThread(new LogoutAbortToast((SettingsActivity) this.callback));
        }
    }
}
