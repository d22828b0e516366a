/*
 * HTTP action that posts a user's login and password, plus an optional client id, as a UTF-8 form
 * to the profile endpoint. It returns the reply as profile data when it is long enough. getUrl,
 * getHttpMethod, getHeaders and getRequestBody describe one POST request, and getActionResponse
 * turns the reply text into an OK or FAIL result. Credentials come from the constructor, or from
 * the app settings store when the login is empty.
 */
package app.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import app.settings.callbacks.AppSettings;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class ProfileDownloadAction implements IHttpAction {

    public final String login, password;
    public String clientId;

    public ProfileDownloadAction(String login, String password) {
        this.login = login;
        this.password = password;
    }

    /**
     * Client-id form: login and password are copied from the settings store when the action is
     * built, and getRequestBody adds the id as "cl" when it is not empty.
     */
    public ProfileDownloadAction(String clientId) {
        this.clientId = clientId;
        AppSettings settings = (AppSettings) VippieApplication.getSettingsStore();
        this.login = settings.getLogin();
        this.password = settings.getPassword();
    }

    @Override
    public StringEntity getRequestBody() {
        final List<NameValuePair> params = new ArrayList<>(2);
        // The login-and-password constructor can receive nulls, as loadDefaultProfile passes them.
        // An empty or null login falls back to the credentials in the settings store, read when
        // the body is built.
        if(TextUtils.isEmpty(login)) {
            AppSettings settings = (AppSettings) VippieApplication.getSettingsStore();
            params.add(new BasicNameValuePair("l", settings.getLogin()));
            params.add(new BasicNameValuePair("p", settings.getPassword()));
        } else {
            params.add(new BasicNameValuePair("l", login));
            params.add(new BasicNameValuePair("p", password));
        }
        if (!TextUtils.isEmpty(clientId)) {
            params.add(new BasicNameValuePair("cl", clientId));
        }

        try {
            // If the encoding is rejected, the error is logged and the body is null.
            return new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("MyProfileDownloadAction", "Cannot create Entity", e);
            return null;
        }
    }

    @Override
    public HttpActionResponse getActionResponse(String downloadedData, Map<String, String> headers) {
        // Replies of three characters or fewer count as failure, so a bare code such as "409"
        // gives FAIL. Any longer text is passed on whole as the single value, which
        // ProfileFetchAction parses as JSON.
        if (downloadedData.length() <= 3) {
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Get user profile failed.");
        } else {
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{downloadedData});
        }
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> map = new HashMap<>();
        // The Authorization header carries a fixed API credential pair, separate from the user's
        // login, which travels in the form body. NO_WRAP keeps the Base64 text free of line
        // breaks, which would otherwise split the header.
        String logInPassword = "API_USER:API_PASSWORD";

        map.put("Authorization",
                "Basic "
                    + Base64.encodeToString(logInPassword.getBytes(), Base64.NO_WRAP)
        );
        return map;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getDataManager().buildUrl("/profile.ashx");
    }


}
