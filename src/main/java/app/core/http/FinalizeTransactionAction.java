package app.core.http;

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
import org.json.JSONArray;
import org.json.JSONException;

import app.settings.callbacks.AppSettings;
import common.http.HttpRequestSender;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Hands a store purchase (its signed data and signature) to the server, which credits it. The
 * reply is a JSON array with one object per product ({status, notificationId, orderId,
 * message}); each object's text is one value of the response.
 */
public class FinalizeTransactionAction implements IHttpAction {

    public final String purchaseData;
    public final String signature;

    public FinalizeTransactionAction(String purchaseData, String signature) {
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getDataManager().buildUrl("/gpfin.ashx");
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
        try {
            JSONArray products = new JSONArray(responseBody == null ? "" : responseBody.trim());
            String[] values = new String[products.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = products.getJSONObject(i).toString();
            }
            return new HttpActionResponse(HttpActionResponse.Status.OK, headers, values, responseBody);
        } catch (JSONException e) {
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, e.getMessage(), e);
        }
    }

    @Override
    public HttpEntity getRequestBody() {
        List<NameValuePair> body = new ArrayList<NameValuePair>(4);
        body.add(new BasicNameValuePair("l", AppSettings.getInstance().getLogin()));
        body.add(new BasicNameValuePair("p", AppSettings.getInstance().getPassword()));
        body.add(new BasicNameValuePair("d", purchaseData));
        body.add(new BasicNameValuePair("s", signature));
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
