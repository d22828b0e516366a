/*
 * Base HTTP action for event server commands. It POSTs a form with the command in cm and optional
 * JSON params in pm to /ch.ashx, with the URL built by the data manager. Requests carry Basic
 * authorization from the current account's login and password. Subclasses override the body, the
 * response parsing or the headers, extending the map this class returns.
 */
package events.sync2;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsMarker;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class EventHttpAction implements IHttpAction {
    public final String command;
    public final JSONObject params;

    public EventHttpAction(String command, JSONObject params) {
        this.command = command;
        this.params = params;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getDataManager().buildUrl("/ch.ashx");
    }

    @Override
    public StringEntity getRequestBody() {
        StringEntity stringEntity = null;
        try {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
            parameters.add(new BasicNameValuePair("cm", command));
            if(params!=null)
                parameters.add(new BasicNameValuePair("pm", params.toString()));
            // UTF-8 form encoding; if it fails, the method returns null.
            stringEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return stringEntity;
    }

    @Override
    public HttpActionResponse getActionResponse(String responseData,Map<String, String> responseHeaders) {
        // The literal "200" is OK with no strings. Any body longer than three characters is OK
        // with the body as its only string. Anything else, such as "OK" or "", is FAIL carrying
        // the body.
        if("200".equals(responseData)) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[0]);
        }else if(responseData.length()>3){
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{responseData});
        }
        else
        {
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, new String[]{responseData});
        }
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        // A new mutable map is returned on each call, so subclasses can add their own headers.
        Map<String, String> headers = new HashMap<String, String>();
        SettingsMarker account = VippieApplication.getAccount();
        // The cast throws ClassCastException if the current account is not an AppSettings.
        AppSettings settings = (AppSettings) account;
        String auth = String.format("%s:%s", settings.getLogin(), settings.getPassword());
        // "login:password" is Base64-encoded with NO_WRAP to keep the header on one line; getBytes
        // uses the platform default charset.
        headers.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
        return headers;
    }
}
