package events.sync2;

import android.content.Context;
import android.util.Base64;

import app.settings.callbacks.AppSettings;

import common.http.HttpRequestSender;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Fetches thread records with a GET, sending the stored timestamp as If-Modified-Since.
 */
public class ThreadsDownloadAction implements IHttpAction {
    public String ifModifiedSince;

    public ThreadsDownloadAction(String ifModifiedSince) {
        this.ifModifiedSince = ifModifiedSince;
    }

    @Override
    public HttpActionResponse getActionResponse(String response, Map<String, String> headers) {
        try {
            // A body of two characters or fewer, such as "[]", is reported as FAIL, the same as
            // unparseable JSON.
            if (response.length() > 2) {
                JSONArray array = new JSONArray(response);
                int count = array.length();
                HashMap<String, ThreadData> map = new HashMap<String, ThreadData>();
                for (int i = 0; i < count; i++) {
                    ThreadData threadData = new ThreadData(array.getJSONObject(i));
                    // Threads are keyed by number, so a later entry with the same number replaces
                    // an earlier one.
                    map.put(threadData.number, threadData);
                }
                return new HttpActionResponse(HttpActionResponse.Status.OK, headers, null, map);
            }
        } catch (JSONException e) {
            //ignore
        }
        return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", new IllegalArgumentException());
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        HashMap<String, String> headers = new HashMap<String, String>();
        AppSettings settings = (AppSettings) VippieApplication.getAccount();
        String credentials = String.format("%s:%s", settings.getLogin(), settings.getPassword());
        StringBuilder builder = new StringBuilder("Basic ").append(Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        headers.put("Authorization", builder.toString());
        headers.put("User-Agent", HttpRequestSender.getUserAgent());
        // ifModifiedSince is sent exactly as it was passed to the constructor.
        headers.put("If-Modified-Since", ifModifiedSince);

        return headers;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return IHttpAction.HttpMethod.GET;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getDataManager().buildUrl("v2/history/events/flags/threads");
    }

    @Override
    public HttpEntity getRequestBody() {
        return null;
    }
}
