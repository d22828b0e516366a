/*
 * Describes one HTTP request (its URL, method, body entity and per-context headers) and turns the
 * raw response text and headers into an HttpActionResponse.
 */
package unique.packagename.http;

import android.content.Context;

import java.util.Map;

import org.apache.http.HttpEntity;

public interface IHttpAction {
    enum HttpMethod {
        GET,
        POST,
        PUT
    }

    String getUrl();

    HttpMethod getHttpMethod();

    HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers);

    HttpEntity getRequestBody();

    Map<String, String> getHeaders(Context context);

}
