package app.core.http;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.message.BasicNameValuePair;

import app.core.net.HttpClient;
import app.settings.callbacks.AppSettings;
import common.http.HttpRequestSender;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * A form POST to the web API's service page (/service.ashx) with a body the caller sets in
 * entity, e.g. "sm=referral&pm=...". The account's l and p go in the query string.
 */
public class HttpRequest implements IHttpAction {

    public HttpEntity entity;

    public ResponseBuilder builder = new ResponseBuilder.Standard();

    @Override
    public String getUrl() {
        AppSettings settings = AppSettings.getInstance();
        return HttpClient.withQuery(VippieApplication.getDataManager().buildUrl("/service.ashx"),
                Arrays.asList(new BasicNameValuePair("l", settings.getLogin()),
                        new BasicNameValuePair("p", settings.getPassword())));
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
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", HttpRequestSender.getUserAgent());
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }
}
