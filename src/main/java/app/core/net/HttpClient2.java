package app.core.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

import app.settings.callbacks.AppSettings;

/**
 * HttpClient for calls made on behalf of the signed-in account (plans, recommendations, phone
 * number change, balance transfer). Every request carries the account's login and password: as
 * the form fields "l" and "p" when name-value pairs are sent (unless the caller already put them
 * there), and always as a Basic Authorization header, which is how an entity body (JSON) is
 * authenticated.
 */
public class HttpClient2 extends HttpClient {

    @Override
    protected List<? extends NameValuePair> addCredentials(List<? extends NameValuePair> params) {
        if (params == null) {
            return null;
        }
        List<NameValuePair> withCredentials = new ArrayList<NameValuePair>(params);
        boolean hasLogin = false;
        boolean hasPassword = false;
        for (NameValuePair pair : params) {
            hasLogin |= "l".equals(pair.getName());
            hasPassword |= "p".equals(pair.getName());
        }
        if (!hasLogin) {
            withCredentials.add(new BasicNameValuePair("l", getLogin()));
        }
        if (!hasPassword) {
            withCredentials.add(new BasicNameValuePair("p", getPassword()));
        }
        return withCredentials;
    }

    @Override
    protected void addHeaders(HttpRequestBase request) {
        String credentials = getLogin() + ":" + getPassword();
        request.setHeader("Authorization", "Basic "
                + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    /** The signed-in account's login. */
    public String getLogin() {
        return AppSettings.getInstance().getLogin();
    }

    /** The signed-in account's password. */
    public String getPassword() {
        return AppSettings.getInstance().getPassword();
    }
}
