package app.core.http;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

import app.settings.callbacks.AppSettings;
import common.http.HttpRequestSender;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * A JSON-RPC call: the caller sets the request text in entity, and it is POSTed to the web API's
 * base address with the account's credentials as Basic authorization. The reply text is the
 * single value of the response.
 */
public class EntityAction implements IHttpAction {

    public HttpEntity entity;

    public ResponseBuilder builder = new ResponseBuilder.Standard();

    @Override
    public String getUrl() {
        return VippieApplication.getDataManager().buildUrl("");
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
        return builder.build(responseBody, headers);
    }

    @Override
    public HttpEntity getRequestBody() {
        return entity;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        AppSettings settings = AppSettings.getInstance();
        String credentials = settings.getLogin() + ":" + settings.getPassword();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Basic "
                + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", HttpRequestSender.getUserAgent());
        return headers;
    }
}
