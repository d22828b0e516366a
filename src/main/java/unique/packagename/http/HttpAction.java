package unique.packagename.http;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import app.core.http.ResponseBuilder;
import app.settings.callbacks.AppSettings;
import common.http.HttpRequestSender;
import unique.packagename.VippieApplication;

/**
 * The web API calls that need nothing but the account's credentials: a form POST of l and p to
 * the server's page for the call. The reply body, trimmed, is the single value of the response.
 */
public enum HttpAction implements IHttpAction {

    /** The rate of calls and SMS to a number (callers add the number "n"): {cr:{r,d},sr:{r}}. */
    ResellerCheckRate("/rate.ashx"),

    /** A new transaction id for a store purchase, the decimal id as the whole body. */
    GooglePaymentId("/gpid.ashx");

    public final String path;

    HttpAction(String path) {
        this.path = path;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getDataManager().buildUrl(path);
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
        return new ResponseBuilder.Standard().build(responseBody, headers);
    }

    @Override
    public HttpEntity getRequestBody() {
        List<NameValuePair> body = new ArrayList<NameValuePair>(2);
        body.add(new BasicNameValuePair("l", AppSettings.getInstance().getLogin()));
        body.add(new BasicNameValuePair("p", AppSettings.getInstance().getPassword()));
        try {
            return new UrlEncodedFormEntity(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", HttpRequestSender.getUserAgent());
        return headers;
    }
}
